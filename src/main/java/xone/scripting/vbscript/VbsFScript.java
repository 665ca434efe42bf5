/*
 * Pairs a line buffer with a parser for one named module. Lines go in through AddLines, and
 * RunCode then parses them into a VbsScript owned by this object. The parser is built with this
 * object and pointed at the same VbsLineLoader, so both work on the same lines. Reset clears the
 * loader and the parser together.
 */
package xone.scripting.vbscript;

import xone.localization.utils.XoneMessageHolder;

public class VbsFScript {
   
   private XoneMessageHolder m_messages;
   
   protected String m_strModuleName;
   protected VbsLineLoader m_code;
   protected VbsParser m_parser;

   public VbsFScript(String ModuleName,XoneMessageHolder Messages)
   {
      m_messages = Messages;
      m_strModuleName = ModuleName;
      m_code = new VbsLineLoader();
      m_parser = new VbsParser (this);
      m_parser.SetCode(m_code);
   }


   public void Reset() 
   {
      m_code.Reset();
      m_parser.Reset();
   }

    public void AddLines(String LineBuffer)
    {
        m_code.AddLines(LineBuffer);
    }

   /**
    * Resets the parser and parses every loaded line, from 0 to getLineCount()-1. A null script is
    * returned as is.
    */
   public VbsScript RunCode() throws XoneScriptException
   {
      m_parser.Reset();
      VbsScript sc = m_parser.Parse(m_strModuleName,0,m_code.getLineCount()-1);
      if(sc!=null)
         sc.setOwner(this);
      return(sc);
   }

    /**
     * Same as RunCode, with FunctionName passed on to the parser.
     */
    public VbsScript RunCode(String FunctionName) throws XoneScriptException
    {
        m_parser.Reset();
        VbsScript sc = m_parser.Parse(m_strModuleName,0,m_code.getLineCount()-1,FunctionName);
        if(sc!=null)
           sc.setOwner(this);
        return(sc);
    }


    /**
     * Parses from the line after getCurrentLine() to the end. When the current line is 0 it runs a
     * full RunCode instead.
     */
    public VbsScript Cont() throws XoneScriptException
    {
      if(m_code.getCurrentLine()==0)
         return(RunCode());
      else
        return(m_parser.Parse(m_strModuleName,m_code.getCurrentLine()+1,m_code.getLineCount()-1));
    }

    public String GetLine(int Index)
    {
        return(m_code.GetLine(Index));
    }


	public VbsLineLoader getLineLoader() {
		return m_code;
	}

	public String getModuleName() {
		return m_strModuleName;
	}
	
	public XoneMessageHolder getMessageHolder() { return m_messages;}

}
