/*
 * Runs a sequence of statements in order, under the control of the current scope and an optional
 * debugger. Before each line it checks the scope's exit and break flags and stops early; when this
 * block is the recorded target, it clears the flag. With a debugger, it checks breakpoints by
 * module and line, then polls every 100 ms while a break is pending and reports completion
 * afterwards. Errors are registered with the runtime and rethrown only while the scope's error
 * check is active; otherwise execution continues with the next line.
 */
package xone.scripting.vbscript;

import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IDebugger;
import xone.interfaces.IScriptRuntime;
import xone.utils.StringUtils;

public class VbsBlock extends ExecuteItem
{
	/**
	 * Statements in execution order; Add skips null, so every element can be dereferenced.
	 */
	protected Vector<ExecuteItem> m_lines;
	/**
	 * Both flags start true; when m_bDebuggable is false, no debugger is ever consulted.
	 */
	protected boolean m_bDebuggable;
	protected boolean m_bBreakable;

	public VbsBlock(int CodeLine)
	{
		super(CodeLine);
		m_bDebuggable = true;
		m_bBreakable = true;
		m_lines = new Vector<ExecuteItem>();
	}

	public void Add(ExecuteItem Line)
	{
		if (Line != null)
		{
			m_lines.addElement(Line);
		}
	}

	public void Clear()
	{
		m_lines.removeAllElements();
	}

	public void Dump(int TabCount)
	{
		ExecuteItem item;
		String strLeader = GenerateLeader(TabCount);

		String strLog = strLeader + "CVbsBlock<" + hashCode() + ">" + "\r\n";
		System.out.print(strLog);

		if (m_lines.size() > 0)
		{
			String linesLabel = strLeader + "\tLines:" + "\r\n";
			System.out.print(linesLabel);
			for (int i = 0; i < m_lines.size(); i++)
			{
				item = m_lines.elementAt(i);
				item.Dump(TabCount + 2);
			}
		}
	}

	public void Execute(IScriptRuntime Runtime) throws Exception
	{
		ExecuteItem line;
		IDebugger debugger;
		
		// An empty module name disables breakpoint checks for the whole block.
		String strModule = Runtime.getCurrentScope().getCurrentScript().getModuleName();
		debugger = null;
		if(m_bDebuggable)
		{
			debugger = Runtime.getDebugger();
		}
		if(debugger != null)
		{
			// On entry the debugger is told an instruction completed when this block is breakable
			// or a break is being propagated.
			boolean flag = debugger.getPropagateBreak();
			if(m_bBreakable || flag)
			{
				debugger.InstructionCompleted();
			}
		}
		for(int i = 0; i < m_lines.size(); i++)
		{
			line = m_lines.elementAt(i);
			// Exit is checked before each line, so an exit raised by a statement skips the rest of
			// the block; only the target block acknowledges it with ExitComplete.
			if(Runtime.getCurrentScope().getExitSignaled())
			{
				if(Runtime.getCurrentScope().getExitTarget().equals(this))
				{
					Runtime.getCurrentScope().ExitComplete();
				}				
				return;
			}
			if(!Runtime.getCurrentScope().getBreakSignaled())
			{
				// The code line is set before the breakpoint check, because CheckBreakpoint reads
				// it back from the runtime.
				Runtime.setCurrentCodeLine(line.getCodeLine());
				if(m_bDebuggable)
				{
					debugger = Runtime.getDebugger();
				}
				boolean bReportComplete = false;
				if(debugger != null)
				{
					if(!debugger.getBreakPending() && !StringUtils.IsEmptyString(strModule))
					{
						if(debugger.CheckBreakpoint(strModule, Runtime.getCurrentCodeLine()))
						{
							debugger.Break(debugger.getPropagateBreak());
						}
					}
					if(debugger.getBreakPending())
					{
						debugger.InstructionReady();
						// Wait until the debugger releases the pending break
						while(debugger.getBreakPending()) 
						{
							try {
								Thread.sleep(100);
								// The debugger is fetched again on each poll, so a detached
								// debugger or an interrupt ends the wait.
								debugger = Runtime.getDebugger();
								if (debugger == null)
								{
									break;	
								}
							} catch (InterruptedException e) {
								break;
							}
						}
						bReportComplete = true;
					}
				}
				System.out.println(line.getLine());
				try
				{
					line.Execute(Runtime);
					if(debugger != null && bReportComplete)
					{
						debugger.InstructionCompleted();
					}
				}
				catch(XoneScriptException se)
				{
					// The error is recorded first in both catch paths, so it stays registered even
					// when execution goes on.
					Runtime.RegisterError(se.getCode(), se.getMessage());
					if(Runtime.getCurrentScope().getErrorCheck())
					{
						throw se;
					}
				}
				catch(Exception e)
				{
					Runtime.RegisterError(-1, e.getMessage());
					if(Runtime.getCurrentScope().getErrorCheck())
					{
						throw e;
					}
				}
			} else
			{
				if(Runtime.getCurrentScope().getBreakTarget().equals(this))
				{
					Runtime.getCurrentScope().BreakEnd();
				}				
				return;
			}
		}

		// Reset to -1 only after all lines complete; the early returns leave the last line's
		// number in place.
		Runtime.setCurrentCodeLine( -1);
	}

}
