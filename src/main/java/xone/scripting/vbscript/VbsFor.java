/*
 * Runs a counted loop over a control variable. Execute evaluates the step once, gets or creates
 * the control variable, and assigns it the initial value. On each pass it re-evaluates the final
 * expression, tests for exit, runs the body, checks the scope's exit and break signals, and adds
 * the step to the control variable. The loop registers itself as the scope's break target and
 * clears that target on every way out, including exceptions.
 */
package xone.scripting.vbscript;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IAssignable;
import xone.interfaces.IReadable;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IScriptRuntime;
import xone.interfaces.ItemPurpose;
import xone.utils.NumberUtils;

/**
 * For loop. The exit test is control > final (control < final for a negative step), and it is
 * checked before each pass. Example: 1
 * To 3 Step 1 runs the body for 1, 2, 3 and leaves the control at 4.
 */
public class VbsFor extends ExecuteItem
{
    /**
     * The final expression is re-evaluated on each pass, whereas the step is evaluated only once,
     * before the first pass.
     */
    protected ExpressionItem m_final;
    protected ExpressionItem m_initial;
    protected ExpressionItem m_step;
    /**
     * Only the name of this variable is used, to look up the runtime control variable.
     */
    protected VbsVar m_var;
    protected VbsBlock m_block;

    public VbsFor(int CodeLine)
    {
       super(CodeLine);
       m_block = new VbsBlock(CodeLine);
    }

    public void SetVar(VbsVar newVar)
    {
       m_var = newVar;
    }

    public void SetIni(ExpressionItem Expression)
    {
       m_initial = Expression;
    }

    public void SetFin(ExpressionItem Expression)
    {
       m_final = Expression;
    }

    public void SetStep(ExpressionItem Expression)
    {
       m_step = Expression;
    }

    public void AddBody(ExecuteItem Line)
    {
        m_block.Add(Line);
    }

    public void Dump(int TabCount)
    {
        String strLeader, strLog;

        strLeader = GenerateLeader(TabCount);
        strLog = strLeader + "VbsFor"  + "<" + hashCode() + ">\r\n";
        System.out.print(strLog);

        if(m_initial!=null)
        {
            strLog = strLeader + "\tInitial Expression:\r\n";
            System.out.print(strLog);
            m_initial.Dump(TabCount+2);
        }

        if(m_final!=null)
        {
            strLog = strLeader + "\tFinal Expression:\r\n";
            System.out.print(strLog);
            m_final.Dump(TabCount+2);
        }

        if(m_step!=null)
        {
            strLog = strLeader + "\tStep:\r\n";
            System.out.print(strLog);
            m_step.Dump(TabCount+2);
        }

        if(m_var!=null)
        {
            strLog = strLeader + "\tControl Var:\r\n";
            System.out.print(strLog);
            m_var.Dump(TabCount+2);
        }

        if(m_block!=null)
        {
            strLog = strLeader + "\tCode:\r\n";
            System.out.print(strLog);
            m_block.Dump(TabCount+2);
        }
    }

    public void Execute(IScriptRuntime Runtime) throws Exception
    {
       double step,currentValue,endValue;
       Object tmpVal, tmp, o;
       IRuntimeObject control;
       IAssignable tmpAsgn;
       IReadable tmpRd;

       // A null step value ends Execute before the control variable is assigned or the body runs.
       // An object step raises an error.
       if (m_step!=null)
       {
           tmpVal = m_step.Evaluate(Runtime,0);
           //If the expression cannot be evaluated
           if(tmpVal==null) 
             return;
           if(tmpVal instanceof IRuntimeObject)
              throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_INITVARNOTOBJECT","VBS Runtime Error. Loop init expression cannot be evaluated to an object."),-1,getCodeLine());
           step = NumberUtils.SafeToDouble(tmpVal);
       }
       else
       {
           step = 1;
       }
       //Get or create the for loop's control variable
       control = Runtime.GetNamedItem(m_var.GetName(),ItemPurpose.ITEM_PURPOSE_ASSIGN);
       if(control==null)
       {
           Runtime.AddVariable(m_var.GetName(),null);
           control = Runtime.GetNamedItem(m_var.GetName(),ItemPurpose.ITEM_PURPOSE_ASSIGN);
           if(control==null)
           {
               String sb = Runtime.GetMessage("SYS_MSG_VBS_CANNOTCREATECTLVAR","VBS Runtime Error. Cannot create loop control variable '{0}'.");
               sb = sb.replace("{0}",m_var.GetName());
               throw new XoneScriptException(sb,-1,getCodeLine());
           }
       }
       // The control variable must implement both IAssignable and IReadable.
       tmpAsgn = (IAssignable)control;
       tmpRd = (IReadable)control;
      //assign result of initial expression to control variable
      o = m_initial.Evaluate(Runtime,0);
      // A null initial value is stored as 0.
      tmpAsgn.AssignValue((o==null)?new Double(0):o);

      // Registered before the first pass so that a break signaled inside the body targets this
      // loop.
      Runtime.getCurrentScope().SetBreakTarget(this);

      try
      {
          while(true)
          {
              // Because the bound is re-read each pass, changing it in the body moves the exit
              // point, e.g. For i = 1 To n with the body setting n to 1 exits after the first
              // pass, when the control is 2.
              tmp = m_final.Evaluate(Runtime,0);
              if(tmp instanceof IRuntimeObject)
              {
                  Runtime.getCurrentScope().SetBreakTarget(null);
                  throw new XoneScriptException("Error de ejecución. La expresión final no puede ser un objeto.",-1,getCodeLine()); 
              }
              endValue = NumberUtils.SafeToDouble(tmp);
              tmp =  tmpRd.getValue();
              if(tmp instanceof IRuntimeObject)
              {
                  Runtime.getCurrentScope().SetBreakTarget(null);
                  throw new XoneScriptException("Error de ejecución. El valor de la expresión final no puede ser un objeto.",-1,getCodeLine());
              }
                  
              currentValue = NumberUtils.SafeToDouble(tmp);

              //exit once the control variable passes the final value, even if it
              //was changed inside the loop
              if((step >= 0 && currentValue > endValue) || (step < 0 && currentValue < endValue)) //FINISH
              {
                  Runtime.getCurrentScope().SetBreakTarget(null);
                  break;
              }
                  
              // The increment reads the control variable again after the body runs, so an
              // assignment to the control variable in the body is kept.
              m_block.Execute(Runtime);

              // An exit signal stops the loop and is left set for the enclosing code.
              if(Runtime.getCurrentScope().getExitSignaled())
              {
                  Runtime.getCurrentScope().SetBreakTarget(null);
                  break;
              }
              else
              if(Runtime.getCurrentScope().getBreakSignaled())
              {
                  // BreakEnd runs only when this loop is the target; the target is cleared either
                  // way.
                  if(Runtime.getCurrentScope().getBreakTarget().equals(this))
                     Runtime.getCurrentScope().BreakEnd();
                  Runtime.getCurrentScope().SetBreakTarget(null);
                  break;
              }
              //add step to the control variable
              currentValue = NumberUtils.SafeToDouble(tmpRd.getValue());
              // E.g. To 3 with the body setting the control to 10 gives 11 here, and the next test
              // exits.
              tmpAsgn.AssignValue(new Double(currentValue+step));
          }
      }
      catch(Exception e)
      {
          Runtime.getCurrentScope().SetBreakTarget(null);
          throw e;
      }
    }
}
