/*
 * Evaluates an expression held as a stack of ExpressionItems. Evaluate walks a reversed copy of
 * the stack in order and keeps a local operand stack of its own. Plain VbsVariant operands are
 * pushed onto that stack. Functions and method expressions pop their parameters (and, for methods,
 * a host object) from it, are evaluated, and their result is pushed back, wrapped as a VbsVariant
 * when needed. EvaluateFunction and EvaluateMethodExp load the popped values into the item itself,
 * or into an EvaluateContext when the item reports IsEvaluating, and clear them afterwards so the
 * item can be evaluated again. A well-formed expression leaves exactly one value, which is
 * unwrapped and returned.
 */
package xone.scripting.vbscript;

import java.util.Stack;
import java.util.Vector;

import xone.interfaces.IAssignable;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IScriptRuntime;
import xone.utils.StringUtils;

public class VbsExpression extends ExpressionItem
{
    /**
     * Items in parse order; Evaluate reads them through CopyAndReverse and pushes results onto a
     * local stack, never back onto m_stack.
     */
    protected ExpressionStack m_stack = new ExpressionStack();


    public VbsExpression(int CodeLine)
    {
        super(CodeLine);
    }


    public void push(ExpressionItem Item)
    {
        m_stack.push(Item);
    }

    public ExpressionItem pop()
    {
        return(m_stack.pop());
    }

    public ExpressionItem peek()
    {
        return(m_stack.peek());
    }


    /**
     * Builds a new Vector holding the same item references in elementAt order, starting at index
     * 0.
     */
    public Vector<ExpressionItem> ToList()
    {
        ExpressionItem item;
        
        Vector<ExpressionItem> list = new Vector<ExpressionItem>();

        for (int i=0; i<m_stack.size(); i++)
        {
            item = m_stack.elementAt(i);
            list.addElement(item);
        }
        return(list);
    }

    public ExpressionStack GetStack()
    {
        return m_stack;
    }


    /**
     * Compares position by position using each item's equals, so two empty expressions are equal;
     * as the parameter type is VbsExpression, this method is picked only when the argument's
     * static type is VbsExpression.
     */
    public boolean equals(VbsExpression Target)
    {
        ExpressionItem Item1,Item2;
        ExpressionStack stk;


        if(Target==null)
            return(false);
        stk = Target.GetStack();
        if(stk.size()!=m_stack.size())
            return(false);
        for(int i=0;i<m_stack.size();i++)
        {
            Item1 = m_stack.elementAt(i);
            Item2 = stk.elementAt(i);
            if(!Item1.equals(Item2))
               return(false);
        }
        return(true);
    }

    /**
     * Prints a header with the hash code, then each item indented by TabCount+2, and prints the
     * items line only when there is at least one.
     */
    public void Dump(int TabCount)
    {
        String strLeader;
        String strLog,str;
        ExpressionItem item;


        strLeader = GenerateLeader(TabCount);
        strLog = strLeader + "VbsExpression"  + "::<" + hashCode() + ">\r\n";
        System.out.print(strLog);

        if(m_stack.size()>0)
        {
            str = strLeader + "\tItems:\r\n";
            System.out.print(str);
            for(int i=0;i<m_stack.size();i++)
            {
                item = m_stack.elementAt(i);
                item.Dump(TabCount+2);
            }
        }
    }

    public Object Evaluate(IScriptRuntime Runtime,int Purpose)
               throws Exception
    {
    	@SuppressWarnings("unchecked")
		Vector<ExpressionItem> exp = new Vector<ExpressionItem>();
        ExpressionItem item;
        VbsFunction fnc;
        VbsMethodExp me;
        VbsMethodExpDefault med = null;
        Object result = null;
        VbsVariant var;
        int i,nCount;


        // Each operand must come before the function or method that consumes it in this reversed
        // order, because consumers pop from the local stack built so far.
        m_stack.CopyAndReverse(exp);

        //Re-evaluate the expression on the correct order and without evaluating function.
        var = null;
        nCount = exp.size();
        Stack<ExpressionItem> stack = new Stack<ExpressionItem>();
        
        // Purpose handling for every consumer: when Purpose is 0 every item gets 0; otherwise only
        // the last item gets 1 and the rest get 0, e.g. Purpose 2 with three items gives 0, 0, 1.
        for(i=0; i<nCount; i++)
        {
            item = exp.elementAt(i);
            // Variants are operands and are pushed without being evaluated.
            if(item instanceof VbsVariant)
            {
                  stack.push(item);
            }
            else
            if(item instanceof VbsFunction)
            {
                fnc=(VbsFunction)item;
                result = EvaluateFunction(Runtime,(Purpose==0)?Purpose:(i==nCount-1)?1:0,fnc,stack);
                // Plain Java results are wrapped so the local stack only ever holds
                // ExpressionItems.
                if(!(result instanceof ExpressionItem))
                   result = new VbsVariant(result,item.getCodeLine());
                stack.push((ExpressionItem)result);
            }
            else
            if(item instanceof VbsMethodExp)
            {
                med = null;
                me = (VbsMethodExp)item;
                try
                {
                    result = EvaluateMethodExp(Runtime,(Purpose==0)?Purpose:(i==nCount-1)?1:0,me,stack);
                }
                catch(XoneScriptException e)
                {
                    switch(e.getCode())
                    {
                      // The method expression is treated as a default property: the first later
                      // VbsMethodExpDefault whose GetObject equals this item receives its name,
                      // and with no such item the expression fails.
                      case XoneScriptException.E_SHOULDTRYDEFAULT:
                           //This Function/Method expression is not a method but a default property:
                           //look for the VbsMethodExpDefault that wraps it
                           for(int j=i+1;j<exp.size();j++)
                           {
                               ExpressionItem ei = exp.elementAt(j);
                               if(ei instanceof VbsMethodExpDefault)
                               {
                                  med = (VbsMethodExpDefault)ei;
                                  if(med.GetObject().equals(me))
                                    break;
                                  else
                                  med = null;
                               }
                               
                           }
                           if(med==null)
                           {
                               String sb = Runtime.GetMessage("SYS_MSG_VBS_INCORRECTFUNCPROP","VBS Runtime Error. Incorrect Function/Property '{0}'");
                               sb = sb.replace("{0}",me.GetName());
                               throw new XoneScriptException(sb,-1,getCodeLine());
                           }
                           else
                           {
                               med.SetName(me.GetName());
                               if(!(result instanceof ExpressionItem))
                                 result = new VbsVariant(result,item.getCodeLine());
                               stack.push((ExpressionItem)result);
                           } 
                           // Skips the read and write checks below and goes on with the next item.
                           continue;
                          
                      // Any other script error code is reported as a generic function error naming
                      // the method.
                      default:
                            String sb = Runtime.GetMessage("SYS_MSG_VBS_FUNCTIONERROR","VBS Runtime Error. Function '{0}'");
                            sb = sb.replace("{0}",me.GetName());
                            throw new XoneScriptException(sb,-1,getCodeLine());
                            
                    }
                }
                // Read branch: a property manager result is replaced by its value. Purpose 1 on
                // the last item, and any Purpose other than 0 or 1, take the write branch, which
                // needs a result that is both IRuntimeObject and IAssignable.
                if(Purpose==0 || (Purpose==1 && i<nCount-1))
                {
                  if(result instanceof IRuntimeObject)
                  {
                      if(result instanceof IRuntimePropertyManager)
                      {
                         IRuntimePropertyManager pm = (IRuntimePropertyManager)result;
                         result = pm.getValue();

                      }
                   }
                }
                else
                {
                  if(!(result instanceof IRuntimeObject))
                  {
                     String sb = Runtime.GetMessage("SYS_MSG_VBS_CANNOTWRITEFUNC","VBS Runtime Error. Result for function '{0}' cannot be written to.");
                     sb = sb.replace("{0}",me.GetName());
                     throw new XoneScriptException(sb,-1,getCodeLine());
                  } 
                  else
                  {
                     if(!(result instanceof IAssignable))
                     {
                        String sb = Runtime.GetMessage("SYS_MSG_VBS_CANNOTWRITEFUNC","VBS Runtime Error. Result for function '{0}' cannot be written to.");
                        sb = sb.replace("{0}",me.GetName());
                        throw new XoneScriptException(sb,-1,getCodeLine());
                     } 
                  }
                }
                if(!(result instanceof ExpressionItem))
                   result = new VbsVariant(result,item.getCodeLine());
                stack.push((ExpressionItem)result);
            }
            else
            {
                //Other expression items, evaluate and copy result to the stack
                result = item.Evaluate(Runtime,(Purpose==0)?Purpose:(i==nCount-1)?1:0);
                if(!(result instanceof ExpressionItem))
                   result = new VbsVariant(result,item.getCodeLine());
                stack.push((ExpressionItem)result);
            }
        }
        // Exactly one value must remain, e.g. two operands followed by a function with one
        // parameter leave two items and raise an error.
        if(stack.size()==1)
        {
            result = stack.pop();
       	    // Variants are unwrapped to their value; any other item type is returned as the item
       	    // itself.
       	    if(result instanceof VbsVariant)
            {
                var = (VbsVariant)result;
                result = var.getValue();
            }
            return(result);
        }
        else
        {
            String sb = Runtime.GetMessage("SYS_MSG_VBS_CANNOTEVALUATEEXPR","VBS Runtime Error. Expression cannot be evaluated.");
            throw new XoneScriptException(sb,-1,getCodeLine());
        }
    }

    /**
     * Pops the parameters, topmost first, and then the host object beneath them. The item's
     * previous object is kept in host so that it can be put back.
     */
    private Object EvaluateMethodExp(IScriptRuntime Runtime,int Purpose,VbsMethodExp MethodItem,Stack<ExpressionItem> EvalStack)
                   throws Exception
    {
       Object result;
       boolean bUseContext=false;
       EvaluateContext ctx=null;
       ExpressionItem host = null;

       if(MethodItem.GetParamsCount()<=EvalStack.size())
       {
           if(MethodItem.GetParamsCount()>0)
           {
             // While the item reports IsEvaluating, parameters and object go into a new
             // EvaluateContext instead of the item's own fields.
             if(MethodItem.IsEvaluating())
             {
               ctx = MethodItem.CreateEvalContext();
               bUseContext=true;
             }
             for(int i=0;i<MethodItem.GetParamsCount();i++)
             {
                 if(bUseContext)
                    ctx.AddParam(EvalStack.pop());
                 else
                    MethodItem.InsertEvalParams(EvalStack.pop());
             }
             if(bUseContext)
                ctx.SetObject(EvalStack.pop());
             else
             {
               host = MethodItem.GetObject();
               MethodItem.SetObject(EvalStack.pop());
             }
             if(bUseContext)
                result = ctx.Evaluate(Runtime,Purpose);
             else
             try
             {
                result = MethodItem.Evaluate(Runtime,Purpose);
             }
             catch(Exception e)
             {
               // Clears the parameters and restores the host before rethrowing, so a failed call
               // leaves no state behind on the item.
               MethodItem.GetEvalParams().removeAllElements();
               MethodItem.SetObject(host);
               throw e;
             }
             // The context path needs no cleanup because the item itself was never changed.
             if(!bUseContext)
             {
                MethodItem.GetEvalParams().removeAllElements();
                MethodItem.SetObject(host);
             }
             return(result);
           }
           else
           {
             // With zero parameters only the host object is popped. The parameter list is still
             // cleared after the call.
             host = MethodItem.GetObject();
             MethodItem.SetObject(EvalStack.pop());
             try
             {
                result = MethodItem.Evaluate(Runtime,Purpose);
             }
             catch(Exception e)
             {
               MethodItem.GetEvalParams().removeAllElements();
               MethodItem.SetObject(host);
               throw e;
             }
             MethodItem.GetEvalParams().removeAllElements();
             MethodItem.SetObject(host);
             return(result);
           }
       }
       else //No enough parameters (Trying to pop from an empty stack)
       {
           // E.g. a method that expects 2 parameters with 1 value on the stack reports "Expected:
           // 2 Available: 1".
           String sb = Runtime.GetMessage("SYS_MSG_VBS_MISSINGPARAMS","VBS Runtime Error. Missing parameters for Function '{0}'. Expected: {1} Available: {2}.");
           sb = sb.replace("{0}",MethodItem.GetName());
           sb = sb.replace("{1}",StringUtils.SafeToString(Integer.valueOf(MethodItem.GetParamsCount())));
           sb = sb.replace("{2}",StringUtils.SafeToString(Integer.valueOf(EvalStack.size())));
           throw new XoneScriptException(sb,-1,getCodeLine());
       }
   }   

   /**
    * Like EvaluateMethodExp but with no host object: only GetParamsCount values are popped, and
    * the item's parameter list is cleared after a call that did not use a context, whether the
    * call succeeded or failed.
    */
   private Object EvaluateFunction(IScriptRuntime Runtime,int Purpose,VbsFunction FunctionItem,Stack<ExpressionItem> EvalStack)
                  throws Exception
   {
      Object result;
      boolean bUseContext=false;
      EvaluateContext ctx=null;

      if(FunctionItem.GetParamsCount()<=EvalStack.size())
      {
          if(FunctionItem.GetParamsCount()>0)
          {
            if(FunctionItem.IsEvaluating())
            {
              ctx = FunctionItem.CreateEvalContext();
              bUseContext=true;
            }
            for(int i=0;i<FunctionItem.GetParamsCount();i++)
            {
                if(bUseContext)
                   ctx.AddParam(EvalStack.pop());
                else
                  FunctionItem.InsertEvalParams(EvalStack.pop());
            }
            if(bUseContext)
               result = ctx.Evaluate(Runtime,Purpose);
            else
            try
            {
               result = FunctionItem.Evaluate(Runtime,Purpose);
            }
            catch(Exception e)
            {
              FunctionItem.GetEvalParams().removeAllElements();
              throw e;
            }
            if(!bUseContext)
               FunctionItem.GetEvalParams().removeAllElements();
            return(result);
          }
          else
          {
             // With no parameters the function is evaluated directly and nothing needs restoring.
             return(FunctionItem.Evaluate(Runtime,Purpose));
          }
      }
      else //No enough parameters (Trying to pop from an empty stack)
      {
           String sb = Runtime.GetMessage("SYS_MSG_VBS_MISSINGPARAMS","VBS Runtime Error. Missing parameters for Function '{0}'. Expected: {1} Available: {2}.");
           sb = sb.replace("{0}",FunctionItem.GetName());
           sb = sb.replace("{1}",StringUtils.SafeToString(Integer.valueOf(FunctionItem.GetParamsCount())));
           sb = sb.replace("{2}",StringUtils.SafeToString(Integer.valueOf(EvalStack.size())));
           throw new XoneScriptException(sb,-1,getCodeLine());
      }
   }

}
