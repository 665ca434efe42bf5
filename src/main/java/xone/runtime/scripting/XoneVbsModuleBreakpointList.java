/*
 * Keeps a module's name and its set of breakpoint line numbers without duplicates, and answers
 * whether a given line has one.
 */
package xone.runtime.scripting;

import java.util.ArrayList;
import java.util.List;

public class XoneVbsModuleBreakpointList {
	private String m_strName;
	private List<Integer> m_lstBreakpoints;
	
	public XoneVbsModuleBreakpointList(String Name){
		m_strName = Name;
		m_lstBreakpoints = new ArrayList<Integer>();
	}
	
	public void AddBreakpoint(int CodeLine){
		Integer intValue = Integer.valueOf(CodeLine);
		if(!m_lstBreakpoints.contains(intValue)){
			m_lstBreakpoints.add(intValue);
		}
	}
	
	public void RemoveBreakpoint(int CodeLine){
		Integer intValue = Integer.valueOf(CodeLine);
		if(m_lstBreakpoints.contains(intValue)){
			// Passing the boxed Integer selects List.remove(Object), removing the line number
			// rather than the element at that index.
			m_lstBreakpoints.remove(intValue);
		}
	}
	
	public boolean CheckBreakpoint(int CodeLine){
		Integer intValue = Integer.valueOf(CodeLine);
		return m_lstBreakpoints.contains(intValue);
	}
	
	public String getModuleName(){
		return m_strName;
	}
	
	/**
	 * Returns the live list, so changes made through it affect CheckBreakpoint.
	 */
	public List<Integer> getBreakpoints(){
		return m_lstBreakpoints;
	}
}
