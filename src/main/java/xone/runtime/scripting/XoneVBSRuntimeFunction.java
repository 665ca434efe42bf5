/*
 * Implements the built-in operators and functions of a VBScript-like interpreter. Invoke receives
 * an operator or function name with an array of already evaluated arguments and dispatches on the
 * name: word names match without regard to case, and symbol operators must match exactly. The
 * chosen private routine checks the argument count, converts values through NumberUtils,
 * StringUtils and ObjUtils, and returns a boxed result. The comparison operators and +, -, / and \
 * first call CoerceValues, which rewrites the caller's argument array in place so that both
 * operands share one type. The only state is the runtime given to the constructor, which supplies
 * localized error text, the code line attached to raised errors, the object factory and the
 * Android context used for date formatting.
 */
package xone.runtime.scripting;

import android.content.Context;
import android.text.format.DateUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xone.interfaces.IArrayEvaluator;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.IScriptRuntime;
import xone.interfaces.IVariable;
import xone.interfaces.IXoneObjectFactory;
import xone.scripting.vbscript.XoneScriptException;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * Holds no state besides the runtime reference and builds each result fresh per call, but
 * operators that coerce write converted values back into the argument array the caller passed in.
 */
public class XoneVBSRuntimeFunction implements IRuntimeObject{
	/**
	 * Source of message templates, the current script line for errors, the current scope, the
	 * object factory and the locale context; it is set once in the constructor and never
	 * reassigned.
	 */
	protected IScriptRuntime m_runtime; 
	
	public XoneVBSRuntimeFunction(IScriptRuntime Runtime){
		m_runtime=Runtime;
		
	}
	public String getName() {return null;}	
	public String getDefaultMethod() {return null;}
	
	/**
	 * The scope is not stored here; each call asks the runtime, so the answer reflects whatever
	 * scope is current at that moment.
	 */
	public IRuntimeScope getScope(){
		return m_runtime.getCurrentScope();
	}	
	
	/**
	 * result starts as the argument array itself, which is what "array" returns, so the returned
	 * array is the same object the caller passed in. A null name is rejected before any dispatch,
	 * and any name without a branch raises the unknown-method error at the end.
	 */
	public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams)throws XoneScriptException{    	
    	Object result=FunctionParams;
    	if (FunctionName==null)throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_NORUNTIMEFUNCNAME","VBS Runtime Error. Invalid call to XoneVbsRuntimeFunction::Invoke with no function name."),-1,m_runtime.getCurrentCodeLine());
    	// The name "-+" marks unary minus, which takes one operand, kept apart from the binary "-"
    	// handled further down.
    	if (FunctionName.equals("-+")){
    		result=UnaryMinus(FunctionParams);
    	}else {
    		// "&" always joins the text of both operands; an empty operand counts as "".
    		if (FunctionName.equals("&") ) {
	    		CheckNullParameters("operator &",FunctionParams);
	    		CheckIncorrectParamCount("operator &",FunctionParams,2);
	    		result=(FunctionParams[0]==null?"":StringUtils.SafeToString(FunctionParams[0]))+(FunctionParams[1]==null?"":StringUtils.SafeToString(FunctionParams[1]));
	    	}else if (FunctionName.equals("+") ) {
	    		result=AddItems(FunctionParams);
	    	}else if (FunctionName.equals("-") ) {
	    		result=SubtractItems(FunctionParams);
	    	}else if (FunctionName.equals("*") ) {
	    		result=MultiplyItems(FunctionParams);
	    	}else if (FunctionName.equals("/") ) {
	    		result=DivideItems(FunctionParams, false);
	    	}else if (FunctionName.equals("\\") ) {
	    		result=DivideItems(FunctionParams, true);
	    	}else if (FunctionName.compareToIgnoreCase("mod") == 0) {
	    		result=Reminder(FunctionParams);
	    	}else if (FunctionName.equals("^") ) {
	    		result=Power(FunctionParams);
	    	}else if (FunctionName.equals("=") ) {
	    		CheckNullParameters("operator =",FunctionParams);
	    		CheckIncorrectParamCount("operator =",FunctionParams,2);
	    		CoerceValues(FunctionParams);
	    		result=new Boolean(FunctionParams[0]==null?FunctionParams[1]==null:FunctionParams[0].equals(FunctionParams[1]));
	    	}else if (FunctionName.equals(">") || FunctionName.equals("<") || FunctionName.equals(">=") || FunctionName.equals("<=")) {
	    		result=CompareItems(FunctionName, FunctionParams);
	    	}else if (FunctionName.equals("<>") ) {
	    		CheckNullParameters("operator <>",FunctionParams);
	    		CheckIncorrectParamCount("operator <>",FunctionParams,2);
	    		CoerceValues(FunctionParams);
	    		result=new Boolean(FunctionParams[0]==null?FunctionParams[1]!=null:(FunctionParams[0].equals(FunctionParams[1])?false:true));
	    	}else if (FunctionName.compareToIgnoreCase("or") == 0) {
	    		result=LogicOr(FunctionParams);
	    	}else if (FunctionName.compareToIgnoreCase("and") == 0) {
	    		result=LogicAnd(FunctionParams);
	    	}else if (FunctionName.compareToIgnoreCase("is") == 0) {
	    		result=ExecuteIsOperator(FunctionParams);
	    	}else if (FunctionName.compareToIgnoreCase("not") == 0) {
	    		result=ExecuteNotOperator(FunctionParams);
	    	}	    	
	    	else if (FunctionName.compareToIgnoreCase("sin") == 0) {
	    		result=InternalSin(FunctionParams);
	    	}else if (FunctionName.compareToIgnoreCase("cos") == 0) {
	    		result=InternalCos(FunctionParams);
	    	}else if (FunctionName.compareToIgnoreCase("atn") == 0) {
	    		result=InternalAtn(FunctionParams);
	    	}else if (FunctionName.compareToIgnoreCase("acos") == 0) {
	    		result=InternalAcos(FunctionParams);
	    	}else if (FunctionName.compareToIgnoreCase("sqr") == 0) {
	    		result=InternalSqrt(FunctionParams);
	    	} 	    	
	    	else if (FunctionName.compareToIgnoreCase("clng") == 0 || FunctionName.compareToIgnoreCase("cdbl") == 0 || FunctionName.compareToIgnoreCase("csng") == 0 || FunctionName.compareToIgnoreCase("cstr") == 0 || FunctionName.compareToIgnoreCase("cint") == 0||FunctionName.compareToIgnoreCase("cdate") == 0|| FunctionName.compareToIgnoreCase("int") == 0|| FunctionName.compareToIgnoreCase("fix") == 0) {
	    		result=InternalConvert(FunctionName, FunctionParams);
	    	}else if (FunctionName.compareToIgnoreCase("instr") == 0) {
	    		result=InternalInStr(FunctionParams);
	    	}else if (FunctionName.compareToIgnoreCase("mid") == 0){
	    		result=InternalSubString(FunctionParams);
	    	}else if (FunctionName.compareToIgnoreCase("replace") == 0){
	    		result=InternalReplace(FunctionParams);
	    	}else if (FunctionName.compareToIgnoreCase("len") == 0 || FunctionName.compareToIgnoreCase("lenb") == 0){
	    		result=InternalLen(FunctionParams);
	    	}else if (FunctionName.compareToIgnoreCase("right") == 0){
	    		result=InternalRight(FunctionParams);
	    	}else if (FunctionName.compareToIgnoreCase("left") == 0){
	    		result=InternalLeft(FunctionParams);
	    	}else if (FunctionName.compareToIgnoreCase("array") == 0){
	    		//the parameters themselves are returned
	    	}
	    	//VB RUNTIME Functions
	    	else if(FunctionName.compareToIgnoreCase("isempty") == 0 || FunctionName.compareToIgnoreCase("isnull") == 0){
	    		result=InternalIsEmpty(FunctionParams);
	    	}else if(FunctionName.compareToIgnoreCase("isdate") == 0){
	    		result=InternalIsDate(FunctionParams);
	    	}else if(FunctionName.compareToIgnoreCase("dateadd") == 0){
	    		result=InternalDateAdd(FunctionParams);
	    	}else if(FunctionName.compareToIgnoreCase("datediff") == 0){
	    		result=InternalDateDiff(FunctionParams);
	    	}else if(FunctionName.compareToIgnoreCase("day")==0||
	    			FunctionName.compareToIgnoreCase("month")==0||
	    			FunctionName.compareToIgnoreCase("monthname")==0||
	    			FunctionName.compareToIgnoreCase("year")==0||
	    			FunctionName.compareToIgnoreCase("hour")==0||
	    			FunctionName.compareToIgnoreCase("minute")==0||
	    			FunctionName.compareToIgnoreCase("second")==0||
	    			FunctionName.compareToIgnoreCase("week")==0){
	    		result=InternalDatePart(FunctionName, FunctionParams);
	    	}else if(FunctionName.compareToIgnoreCase("formatnumber") == 0){
	    		result=InternalFormatNumber( FunctionParams);	    		
	    	}else if(FunctionName.compareToIgnoreCase("trim") == 0){
	    		result=InternalTrim( FunctionParams); 
	    	}else if(FunctionName.compareToIgnoreCase("chr") == 0){
	    		result=InternalChr( FunctionParams);    		
	    	}else if(FunctionName.compareToIgnoreCase("string") == 0){
	    		result=InternalString( FunctionParams);    		    		
	    	}else if(FunctionName.compareToIgnoreCase("abs") == 0){
	    		result=InternalAbs( FunctionParams);    		    		
	    	}else if(FunctionName.compareToIgnoreCase("lcase") == 0){
	    		result=InternalLCase( FunctionParams);    		    		
	    	}else if(FunctionName.compareToIgnoreCase("ucase") == 0){
	    		result=InternalUCase( FunctionParams);    		    		
	    	}else if(FunctionName.compareToIgnoreCase("split") == 0){
	    		result=InternalSplit( FunctionParams);
	    	}else if(FunctionName.compareToIgnoreCase("weekday") == 0){
	    		result=InternalWeekDay(FunctionParams);
	    	}else if(FunctionName.compareToIgnoreCase("isnumeric") == 0){
	    		result=InternalIsNumeric( FunctionParams);
	    	}else if(FunctionName.compareToIgnoreCase("round") == 0){
	    		result=InternalRound( FunctionParams);
	    	}else if(FunctionName.compareToIgnoreCase("formatdatetime") == 0){
	    		result=InternalFormatDateTime(FunctionParams);
	    	}	    	
	    	else if(FunctionName.compareToIgnoreCase("createobject") == 0){
	    		result=InternalCreateObject(FunctionParams);
	    	}else if(FunctionName.compareToIgnoreCase("createobjectex") == 0){
	    		IXoneObjectFactory oFact=m_runtime.getObjectFactory();	    		
	    		result=oFact.CreateObjectEx(FunctionParams);
	    	}	    	
	    	else if(FunctionName.compareToIgnoreCase("ubound") == 0){
	    		result=InternalUBound( FunctionParams); 
	    	}else if(FunctionName.compareToIgnoreCase("strcomp") == 0){
	    		result= InternalstrComp(FunctionParams);
	    	}else if(FunctionName.compareToIgnoreCase("fix") == 0){
	    		result= InternalFix(FunctionParams);	    		    		
	    	}else{
	    		String sb=m_runtime.GetMessage("SYS_MSG_VBS_UNKNOWNMETHOD","VBS Runtime Error. Undefined Method/Function/Property '{0}'").replace("{0}", FunctionName);
		        throw new XoneScriptException(sb,-1,m_runtime.getCurrentCodeLine());
	    	}
    	}   	
    	
    	return result;
    	
		
	}//end of invoke
	
	private Object InternalFix(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
		CheckNullParameters("Fix",FunctionParams);
    	CheckIncorrectParamCount("Fix",FunctionParams,1);
    	double d=NumberUtils.SafeToDouble(FunctionParams[0]);
    	double sgn = Math.signum(d);
    	d=Math.floor( Math.abs(d))* sgn; 
    	result=new Double(d);
    	return result;
	}
	/**
	 * The single argument is turned into a name string for the factory. When the runtime has no
	 * factory, the call returns null without raising an error.
	 */
	private Object InternalCreateObject(Object[]FunctionParams) throws XoneScriptException{
    	Object result=null;
    	CheckNullParameters("CreateObject",FunctionParams);
    	CheckIncorrectParamCount("CreateObject",FunctionParams,1);
    	IXoneObjectFactory oFact=m_runtime.getObjectFactory();
    	if(oFact!=null){    		
    		result=oFact.CreateObject(StringUtils.SafeToString(FunctionParams[0]));    		
    	}
    	return result;		
	}
	
	/**
	 * Both operands are converted to long first, so fractional parts never reach the remainder.
	 * Java's % keeps the sign of the dividend: -7 mod 3 gives -1, and 7 mod -3 gives 1. A zero
	 * divisor raises ArithmeticException from the division itself.
	 */
	private Object Reminder(Object[] FunctionParams) throws XoneScriptException{
		Object result=null;
		long l=0;
    	CheckNullParameters("operator mod",FunctionParams);
    	CheckIncorrectParamCount("operator mod",FunctionParams,2);
    	long l1=NumberUtils.SafeToLong(FunctionParams[0]);
	    long l2=NumberUtils.SafeToLong(FunctionParams[1]);
	    l=l1 % l2;
	    result=new Long(l);
	    return result;
	}
	/**
	 * Only the first character of the separator argument is used, so a separator of "ab" splits on
	 * "a", and an empty separator makes charAt throw. The pieces are copied into a new
	 * one-dimensional script array variable sized to the piece count.
	 */
	private Object InternalSplit(Object[] FunctionParams) throws XoneScriptException{
		CheckNullParameters("Split",FunctionParams);
    	CheckIncorrectParamCount("Split",FunctionParams,2);
		String s=StringUtils.SafeToString(FunctionParams[0]);
		String separatorString=StringUtils.SafeToString(FunctionParams[1]);
		char separator=separatorString.charAt(0);
		String[] values=StringUtils.Split(s, separator);
		// The same one-element array first gives the size to the constructor and is then rewritten
		// as the element index for each assignment.
		int dimensions[]={values.length};
		XoneVBSVariable resultVariable=new XoneVBSVariable("split.result",dimensions,m_runtime);
		for (int i=0;i<values.length;i++){
			// A failed assignment is swallowed, which leaves that element without a value while
			// the loop goes on.
			try{
				dimensions[0]=i;
				IArrayEvaluator ioArray=resultVariable.GetEvaluator(dimensions);
				ioArray.AssignValue(values[i]);
			}catch (Exception e){
				
			}
		}		
		return resultVariable;		
	}
	/**
	 * Only script variables with at least one dimension are accepted. The result is the stored
	 * size minus one, so an array of 5 elements gives 4. The optional second argument is a 1-based
	 * dimension number: with sizes {3,7}, UBound(a,2) gives 6.
	 */
	private Object InternalUBound(Object[] FunctionParams) throws XoneScriptException{
		Object result=null; 
		CheckNullParameters("UBound",FunctionParams);
    	if(FunctionParams[0] instanceof IVariable){
    		IVariable ioArray=(IVariable)FunctionParams[0];
    		try{
    			if(ioArray.GetDimensions()!=null){
    				if(ioArray.GetDimensions().length==0){
    					throw new XoneScriptException("Type mismatch",-1,m_runtime.getCurrentCodeLine());
    				}
    			}else{
    				throw new XoneScriptException("Type mismatch",-1,m_runtime.getCurrentCodeLine());
    			}
    			// With more than two arguments neither branch runs and result stays null, which
    			// the check below reports as a type mismatch.
    			if(FunctionParams.length==1){
    				result=new Integer(ioArray.GetDimensions()[0]-1);
    			}else if (FunctionParams.length==2){
    				int nDimension=NumberUtils.SafeToInt(FunctionParams[1]);
    				if(ioArray.GetDimensions().length<nDimension){
    					throw new XoneScriptException("Type mismatch. Wrong Dimension",-1,m_runtime.getCurrentCodeLine());            			
    				}
    				result=new Integer(ioArray.GetDimensions()[nDimension-1]-1);
    			}
    		}catch (Exception e){
    			throw new XoneScriptException(e.getMessage(),-1,m_runtime.getCurrentCodeLine());
    		}    		    		    			
    		if(result==null){
    			throw new XoneScriptException("Type mismatch.",-1,m_runtime.getCurrentCodeLine());
    		}
    	}else{
    		throw new XoneScriptException("Type mismatch",-1,m_runtime.getCurrentCodeLine());
    	}
    	return result;		
	}
	/**
	 * All three arguments are required, and any exception while reading them is rethrown as a
	 * script error at the current line.
	 */
	private Object InternalstrComp(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
		CheckNullParameters("strComp",FunctionParams);
    	CheckIncorrectParamCount("strComp",FunctionParams,3);
		try{
			String s1=StringUtils.SafeToString(FunctionParams[0]);
			String s2=StringUtils.SafeToString(FunctionParams[1]);
			//the compare type is read but always compared as binary
			NumberUtils.SafeToInt(FunctionParams[2]);			
			// The code-unit comparison is reduced to its sign: "a" against "c" gives -1, and equal
			// strings give 0.
			result=new Integer(Integer.signum(s1.compareTo(s2)));
			
		}catch (Exception e){
			throw new XoneScriptException(e.getMessage(),-1,m_runtime.getCurrentCodeLine());
		}
		return result;
	}
	/**
	 * Takes a value and an optional decimal count, and any argument count other than two rounds to
	 * 0 decimals. SafeRound does the rounding itself, and the result is always boxed as a Double,
	 * even with 0 decimals.
	 */
	private Object InternalRound(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
		int decimalNumber=0;
		CheckNullParameters("Round",FunctionParams);

    	if(FunctionParams.length==2){
    		decimalNumber=NumberUtils.SafeToInt(FunctionParams[1]);
    	}    		    		    	
    	double d=NumberUtils.SafeToDouble(FunctionParams[0]);
    	d=NumberUtils.SafeRound(d,decimalNumber);
    	result=  new Double(d);
		return result;
	}
	/**
	 * The argument is taken in radians, as Math.sin expects; Cos, Atn and Acos below follow the
	 * same pattern of convert, compute and box.
	 */
	private Object InternalSin(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
		CheckNullParameters("Sin",FunctionParams);
    	CheckIncorrectParamCount("Sin",FunctionParams,1);
    	double d=NumberUtils.SafeToDouble(FunctionParams[0]);
    	d=Math.sin(d);
    	result=  new Double(d);
		return result;
	}
	
	private Object InternalCos(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
		CheckNullParameters("Cos",FunctionParams);
    	CheckIncorrectParamCount("Cos",FunctionParams,1);
    	double d=NumberUtils.SafeToDouble(FunctionParams[0]);
    	d=Math.cos(d);
    	result=  new Double(d);
		return result;
	}	
	private Object InternalAtn(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
		CheckNullParameters("Atn",FunctionParams);
    	CheckIncorrectParamCount("Atn",FunctionParams,1);
    	double d=NumberUtils.SafeToDouble(FunctionParams[0]);
    	d=Math.atan(d);
    	result=  new Double(d);
		return result;
	}
	/**
	 * Math.acos returns NaN for inputs outside -1 to 1, and that NaN is returned as a Double
	 * instead of raising an error.
	 */
	private Object InternalAcos(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
		CheckNullParameters("Acos",FunctionParams);
    	CheckIncorrectParamCount("Acos",FunctionParams,1);
    	double d=NumberUtils.SafeToDouble(FunctionParams[0]);
    	d=Math.acos(d);
    	result=  new Double(d);
		return result;
	}
	/**
	 * DAY_OF_WEEK numbers Sunday as 1 through Saturday as 7. A Date is read through a Calendar in
	 * the default time zone. Null and any other type, strings included, give 0.
	 */
	private Object InternalWeekDay(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
		Integer intTmp=null;
		CheckNullParameters("WeekDay",FunctionParams);
    	CheckIncorrectParamCount("WeekDay",FunctionParams,1);
    	Object fDate=FunctionParams[0];
    	if(fDate==null){
    		intTmp=new Integer(0);
    	}else if (fDate instanceof Date) {    		
    		Calendar cal=Calendar.getInstance();
    		cal.setTime((Date)fDate );
    		intTmp=new Integer(cal.get(Calendar.DAY_OF_WEEK));
    	}else if (fDate instanceof Calendar) {    		
    		Calendar cal= (Calendar)fDate;
    		intTmp=new Integer(cal.get(Calendar.DAY_OF_WEEK));
    	}else if (fDate instanceof GregorianCalendar) {    		
    		GregorianCalendar cal= (GregorianCalendar)fDate;
    		intTmp=new Integer(cal.get(Calendar.DAY_OF_WEEK));    		
    	}else{
    		intTmp=new Integer(0);
    	}
    	result=intTmp;
		return result;
	}
	/**
	 * Builds a run of one character repeated nRepeat times. A String second argument supplies its
	 * first character; anything else is a character code, reduced modulo 256 when above 255, so
	 * 321 gives code 65. If either argument is null, the result is null.
	 */
	private Object InternalString(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
		CheckNullParameters("String",FunctionParams);
    	CheckIncorrectParamCount("String",FunctionParams,2);
    	if( FunctionParams[0]!=null&&FunctionParams[1]!=null){
	    	int nRepeat=NumberUtils.SafeToInt(FunctionParams[0]);
	    	int nCharcode=0;
	    	char cTocopy;
	    	if (FunctionParams[1] instanceof String){
	    		String strtmp=(String)FunctionParams[1];
	    		cTocopy= strtmp.charAt(0);
	    	}else {
	    		nCharcode=NumberUtils.SafeToInt(FunctionParams[1]);
	    		if (nCharcode > 255){
	    		  nCharcode=nCharcode % 256;
	    		}
	    		cTocopy=(char)nCharcode;
	    	}
	    	char[] buf=new char[nRepeat];
	    	for (int i=0;i<nRepeat;i++){
	    		buf[i]=cTocopy;
	    	}
	    	result= new String(buf);
    	}
    	return result;
	}
	/**
	 * The code is cast straight to a 16-bit char with no range check, so 65601 wraps to 65.
	 */
	private Object InternalChr(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
		CheckNullParameters("Chr",FunctionParams);
    	CheckIncorrectParamCount("Chr",FunctionParams,1);
    	int nCharcode=NumberUtils.SafeToInt(FunctionParams[0]);
    	String strTemp=""+(char)nCharcode;
    	result=strTemp;          
    	return result;
	}

	/**
	 * The type tag from ObjUtils.GetTypeTag decides: tags 1, 2, 4 and 5 count as numeric outright.
	 * For tag 100 the value's toString text must be non-empty and every character must pass
	 * StringUtils.IsDigit. Tags 101, 102 and all others give false.
	 */
	private Object InternalIsNumeric(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
		CheckNullParameters("IsNumeric",FunctionParams);
    	CheckIncorrectParamCount("IsNumeric",FunctionParams,1);
    	int nTypeTag=ObjUtils.GetTypeTag(FunctionParams[0]);
    	boolean bResult=false;
    	switch (nTypeTag){
			case 1:
			case 2:
			case 4:
			case 5:
				bResult=true;
				break;
			case 100:
				bResult=true;
				String p=FunctionParams[0].toString();
				// The empty check sets false, and the loop then runs zero times, so the result
				// stays false.
				if (StringUtils.IsEmptyString(p)){bResult=false;};
				for(int i=0;i<p.length();i++){
					if (!StringUtils.IsDigit(p.charAt(i))) {
						bResult=false;
						break;
					}
				}
				break;
			case 101:
			case 102:
				bResult=false;
				break;
			default:
				bResult=false;
				break;
    	}
    	result=new Boolean(bResult);
    	return result;    	
	}
	
	/**
	 * The argument goes through toString, not SafeToString, and String.trim strips characters up
	 * to U+0020 from both ends.
	 */
	private Object InternalTrim(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
		CheckNullParameters("Trim",FunctionParams);
    	CheckIncorrectParamCount("Trim",FunctionParams,1);
    	String strTmp=FunctionParams[0].toString();
    	result=strTmp.trim();    	
    	return result;		
	}
	/**
	 * With one argument the number is formatted with 0 decimals. With two to five arguments only
	 * the second, the decimal count, is read and the rest are ignored. Zero arguments or more than
	 * five are rejected.
	 */
	private Object InternalFormatNumber(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
		CheckNullParameters("FormatNumber",FunctionParams);
		switch (FunctionParams.length){
			case 1: {      		
				double d=0;
				d=NumberUtils.SafeToDouble(FunctionParams[0]);
				result=FormatNumber(d,0);        		
				break;
			}       	
			case 2: 
			case 3: 
			case 4: 
			case 5: { 
				double d=0;
				int nDigits=0;
				d=NumberUtils.SafeToDouble(FunctionParams[0]);
				nDigits=NumberUtils.SafeToInt(FunctionParams[1]);
				result=FormatNumber(d,nDigits);        		        		
				break;
			}
			default:	{
				String sb=m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "FormatNumber");
	            throw new XoneScriptException(sb,-1,m_runtime.getCurrentCodeLine());
			}
		}
		
    	return result;		
	}
	/**
	 * Takes a date and an optional format number that picks Android DateUtils flags. Format 1
	 * shows weekday, date without year and time; 2 shows a numeric date; 3 shows weekday and time;
	 * 4 shows time only. Any other number, including the 0 used with one argument, shows date and
	 * time. All formats use a 24-hour clock. A value that fails the IsDate test gives null.
	 */
	private Object InternalFormatDateTime(Object[]FunctionParams) throws XoneScriptException{
		Object result=null,param=null;
		int nformat=-1;
		// DateUtils needs an Android Context to load its localized formats, and the runtime's
		// locale object supplies it.
		Context ctx=(Context)m_runtime.getLocale().currentContext();
		CheckNullParameters("FormatDateTime",FunctionParams);
		
		switch (FunctionParams.length){
			case 1: {
				param=FunctionParams[0];
				nformat=0;
				break;
			}
			case 2:	break;
			default:{
				String sb=m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "FormatDateTime");
	            throw new XoneScriptException(sb,-1,m_runtime.getCurrentCodeLine());
			}
		}
		//With two parameters the second one is the format
		if (param==null){
			// nformat still holds -1 at this point. Any format number outside 1 to 4 falls to the
			// default date-and-time branch below.
			nformat=NumberUtils.SafeToInt(FunctionParams[1],nformat);
			param=FunctionParams[0];
		}
		
		if ((Boolean)InternalIsDate(new Object[]{param}) ) {
			Calendar dt=null;
			// A Calendar is used directly. Any other value is turned into text and parsed again,
			// the same way InternalIsDate just tested it.
			if(param instanceof Calendar){
				dt=(Calendar)param;
			}else{
				dt=StringUtils.ParseDateString( String.valueOf(param) );			
			}			
			
			switch(nformat){				
				case 1:	
					result=DateUtils.formatDateTime(ctx, dt.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_WEEKDAY|DateUtils.FORMAT_NO_YEAR|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_24HOUR);
					break;
				case 2:
					result=DateUtils.formatDateTime(ctx, dt.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_NUMERIC_DATE);
					break;
				case 3:
					result=DateUtils.formatDateTime(ctx, dt.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_WEEKDAY|DateUtils.FORMAT_NO_YEAR|DateUtils.FORMAT_24HOUR);
					break;
				case 4:
					result=DateUtils.formatDateTime(ctx, dt.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_24HOUR);
					break;
				default:
					result=DateUtils.formatDateTime(ctx, dt.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_24HOUR);
					break;				
			}			
		}
		return result;
	}
	/**
	 * With 0 digits, Math.round rounds halves toward positive infinity, so 2.5 gives "3" and -2.5
	 * gives "-2". Otherwise the value is rounded by SafeRound, then fixed to nDigits decimals with
	 * BigDecimal, which cuts any excess. NaN and infinities skip BigDecimal, which cannot hold
	 * them, and come back as "NaN" or "Infinity". Those strings have no '.', so the padding step
	 * leaves them alone.
	 */
	private String FormatNumber(double Source,int nDigits){
		String result;
		if (nDigits==0) {
			result=String.format("%d", Math.round(Source));
		}else {
			double tmp=NumberUtils.SafeRound(Source, nDigits);
			result=(Double.isNaN(tmp)||Double.isInfinite(tmp))? Double.toString(tmp): BigDecimal.valueOf(tmp).setScale(nDigits, RoundingMode.DOWN).toPlainString();
			// The decimals are cut or padded on the plain decimal text, never exponent notation.
			// For example, 3.1 with 2 digits gives "3.10", and 3.14159 is rounded to 3.14 first.
			int x=result.indexOf('.');
			if ( x!=-1  ) {
		        int k=0;
		        int i=0;
		        for(i=x+1;i<result.length()&&k<nDigits;i++,k++){
		        	;
		        }
		        result=result.substring(0, i );
		        for(i=0;i<nDigits-k;i++){ result=result+"0";}
			}
		}
		return result;
	}
	
	/**
	 * Accepts a date value directly, or any other value whose text parses as a date; a parse
	 * exception becomes a type-mismatch error. Calendar months run 0 to 11 and are shifted to 1 to
	 * 12 for month, while monthname passes the raw 0-based month to DateUtils.getMonthString. Hour
	 * uses HOUR_OF_DAY, 0 to 23.
	 */
	private Object InternalDatePart(String FunctionName,Object[] FunctionParams) throws XoneScriptException{
		Object result=null;
    	Calendar t=null;
    	CheckNullParameters(FunctionName,FunctionParams);
    	CheckIncorrectParamCount(FunctionName,FunctionParams,1);
    	if (!ObjUtils.IsDate(FunctionParams[0])){
    		try{
    			t=StringUtils.ParseDateString(FunctionParams[0].toString());
    		}catch (Exception e){
    			throw new XoneScriptException( m_runtime.GetMessage("SYS_MSG_VBS_TYPEMISMATCH","VBS Runtime Error. Type Mismatch."),-1,m_runtime.getCurrentCodeLine());
    		}
    	}else{
    		t=ObjUtils.SafeToDate(FunctionParams[0]);
    	}
		if (FunctionName.compareToIgnoreCase("month") == 0) {
			result=new Integer(t.get(Calendar.MONTH)+1);
		}else if (FunctionName.compareToIgnoreCase("monthname") == 0) {
			result=new String(DateUtils.getMonthString(t.get(Calendar.MONTH), DateUtils.LENGTH_LONG));
		}else if (FunctionName.compareToIgnoreCase("day") == 0) {
			result=new Integer(t.get(Calendar.DAY_OF_MONTH));
		}else if (FunctionName.compareToIgnoreCase("year") == 0) {
			result=new Integer(t.get(Calendar.YEAR));			
		}else if (FunctionName.compareToIgnoreCase("hour") == 0) {
			result=new Integer(t.get(Calendar.HOUR_OF_DAY));
		}else if (FunctionName.compareToIgnoreCase("minute") == 0) {
			result=new Integer(t.get(Calendar.MINUTE));
		}else if (FunctionName.compareToIgnoreCase("second") == 0) {
			result=new Integer(t.get(Calendar.SECOND));
		}else if (FunctionName.compareToIgnoreCase("week") == 0) {
			// WEEK_OF_YEAR follows the Calendar's locale rules for the first day of the week and
			// the minimal days in the first week.
			result=new Integer(t.get(Calendar.WEEK_OF_YEAR));
		}
		else{
        	String s=m_runtime.GetMessage("SYS_MSG_VBS_UNKNOWNMETHOD","VBS Runtime Error. Undefined Method/Function/Property '{0}'").replace("{0}", FunctionName);
            throw new XoneScriptException(s,-1,m_runtime.getCurrentCodeLine());
		}		
		return result;
	}	
	private Object InternalIsEmpty(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
    	CheckNullParameters("IsEmpty",FunctionParams);
    	CheckIncorrectParamCount("IsEmpty",FunctionParams,1);
    	boolean bEmpty=false;
    if (FunctionParams[0]==null){bEmpty=true;};
		result=new Boolean(bEmpty);
		return result;		
	}	
	/**
	 * A null or empty text is returned unchanged, so Left of null stays null. A count at or below
	 * 0 gives "", and a count past the end gives the whole text: Left("abcdef", 3) is "abc", and
	 * Left("ab", 5) is "ab".
	 */
	private Object InternalLeft(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
    	CheckNullParameters("Left",FunctionParams);
    	CheckIncorrectParamCount("Left",FunctionParams,2);
    	String strTmp=null;
    	if( FunctionParams[0]!=null){
    		strTmp=StringUtils.SafeToString(FunctionParams[0]);    	
    	}
    	if (StringUtils.IsEmptyString(strTmp)){
    		result=strTmp;
    		return result;            			
    	}
    	int nCount=NumberUtils.SafeToInt(FunctionParams[1]);
    	if(nCount<=0){
    		result="";
    	}else if(nCount>strTmp.length()){
    		result=strTmp;
    	}else{
    		result=strTmp.substring(0,nCount);
    	}
    	return result;
	}
	/**
	 * A null or empty text gives "". Otherwise the last nCount characters are returned:
	 * Right("abcdef", 2) is "ef". A count past the end returns the whole text, and a count at or
	 * below 0 returns "".
	 */
	private Object InternalRight(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
    	CheckNullParameters("Right",FunctionParams);
    	CheckIncorrectParamCount("Right",FunctionParams,2);
    	String strTmp=null;
    	if( FunctionParams[0]!=null){
    		strTmp=StringUtils.SafeToString(FunctionParams[0]);    	
    	}
    	if (StringUtils.IsEmptyString(strTmp)){
    		result="";
    		return result;            			
    	}
    	int nCount=NumberUtils.SafeToInt(FunctionParams[1]);
    	if(nCount<=0){
    		result="";
    	}else if(nCount>strTmp.length()){
    		result=strTmp;
    	}else{
    		result=strTmp.substring(strTmp.length()-nCount,strTmp.length());
    	}		
    	return result;
	}
	/**
	 * Shared by Len and LenB. It counts the UTF-16 code units of the value's toString text, so
	 * Long 1234 has length 4, and null has length 0.
	 */
	private Object InternalLen(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
    	CheckNullParameters("Len",FunctionParams);
    	CheckIncorrectParamCount("Len",FunctionParams,1);
    	if( FunctionParams[0]==null){ 
    		result=new Integer(0);
    	}else{
    		String strTmp= FunctionParams[0].toString();
        	result=new Integer(strTmp.length());	
    	}    	
    	return result;    	
	}//end of Len
	
	/**
	 * With three arguments every literal occurrence is replaced. A fourth argument, the start, is
	 * used as a 0-based index into substring, and the text before it is dropped from the result:
	 * Replace("aXbX", "X", "-", 2) gives "b-". A fifth argument limits how many replacements are
	 * made, from left to right, and a sixth is accepted but not read. A null source returns null.
	 */
	private Object InternalReplace(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
		CheckNullParameters("Replace",FunctionParams);
		String tmpStr,sfind,srep;
		int n;
		
		if(FunctionParams.length<3)
		{
			StringBuilder sb=new StringBuilder(m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for "));
			sb.append("Replace");
            throw new XoneScriptException(sb.toString(),-1,m_runtime.getCurrentCodeLine());
		}
		if ( FunctionParams[0]==null) { result=null; }
		else
		{
			switch (FunctionParams.length){
				case 3:
					tmpStr= String.valueOf( FunctionParams[0]);
					tmpStr= tmpStr.replace( FunctionParams[1].toString(), FunctionParams[2].toString());
					result=tmpStr;
					break;
				case 4:
					tmpStr=FunctionParams[0].toString();
					// The start and count are parsed from their text with Integer.valueOf, so a
					// Double such as 2.0, whose text is "2.0", throws NumberFormatException.
					tmpStr= tmpStr.substring(	Integer.valueOf( FunctionParams[3].toString()).intValue() );
					tmpStr= tmpStr.replace( FunctionParams[1].toString(), FunctionParams[2].toString());
					result=tmpStr;
					break;
				case 5:
				case 6:
					tmpStr=FunctionParams[0].toString();
					sfind= FunctionParams[1].toString();
					srep= FunctionParams[2].toString();
					tmpStr= tmpStr.substring(	Integer.valueOf( FunctionParams[3].toString() ).intValue() );

					n= Integer.valueOf( FunctionParams[4].toString() ).intValue();
					// Each pass replaces only the first remaining match. Quoting keeps regex
					// characters in the search text and $ or \ in the replacement literal. A count
					// of 0 or below replaces nothing.
					for(int i=0;i<n;i++)
						tmpStr= tmpStr.replaceFirst(Pattern.quote(sfind), Matcher.quoteReplacement(srep) );
					result=tmpStr;
					break;
				default:
					StringBuilder sb=new StringBuilder(m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for "));
					sb.append("Replace");
					throw new XoneScriptException(sb.toString(),-1,m_runtime.getCurrentCodeLine());
			}		
		}
		return result;	
	}
	
	/**
	 * The start is 1-based. With two arguments the rest of the text from the start is returned;
	 * with three, at most nLen characters: Mid("abcdef", 2, 3) gives "bcd", and Mid("abcdef", 5,
	 * 10) gives "ef". A start past the end gives "", a start below 1 is an error, and a null text
	 * is treated as "".
	 */
	private Object InternalSubString(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
		String strHost="";
    	CheckNullParameters("Mid",FunctionParams);
    	switch (FunctionParams.length){
    		case 2: 
    				if (FunctionParams[0]!=null){
        				strHost= FunctionParams[0].toString();
        			}
        			int nStart=NumberUtils.SafeToInt(FunctionParams[1])-1;
        			if (nStart<0){
        				throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_MIDINDEXERROR","VBS Runtime Error. Index for 'MID' function should be greater than zero."),-1,m_runtime.getCurrentCodeLine());
        			}
        			if (nStart>=strHost.length()) {
        				result="";  
        				return result;
        			}
        			result=strHost.substring(nStart);
        			break;
    		case 3: 
        			if (FunctionParams[0]!=null){
        				strHost= FunctionParams[0].toString();
        			}
        			nStart=NumberUtils.SafeToInt(FunctionParams[1])-1;
        			if (nStart>=strHost.length()) {
        				result="";  
        				return result;
        			}
        			// A start below 1 is rejected with its own message.
        			if (nStart<0){
        				throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_MIDINDEXERROR","VBS Runtime Error. Index for 'MID' function should be greater than zero."),-1,m_runtime.getCurrentCodeLine());        				
        			}
        			int nLen=NumberUtils.SafeToInt(FunctionParams[2]);
        			if((strHost.length()-nStart) <  nLen ){
        				result=strHost.substring(nStart);
        			}else{
        				result=strHost.substring(nStart,nStart+nLen);
        			}           		    			        			
        			break; 
    		default:{
    			String sb=m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "SubString");
                throw new XoneScriptException(sb,-1,m_runtime.getCurrentCodeLine());
    		}        			
    	}
    	return result;		
	}//end of InternalSubString
	
	/**
	 * Positions are 1-based on both input and output. The accepted forms are (text, search);
	 * (text, search, compare) when the first argument is a String; (start, text, search); and
	 * (start, text, search, compare). The compare argument is either read and discarded or not
	 * read at all, so the search is always case-sensitive. A null text or search counts as "".
	 */
	private Object InternalInStr(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
		String strHost="";
		String strToSearch="";    	
    	CheckNullParameters("InStr",FunctionParams);
    	int n;
    	switch (FunctionParams.length){
        	case 2: 
        			if (FunctionParams[0]!=null){
        				strHost= FunctionParams[0].toString();
        			}
        			if (FunctionParams[1]!=null){
        				strToSearch= FunctionParams[1].toString(); 
        			}
        			n=strHost.indexOf(strToSearch);
        			// A miss turns indexOf's -1 into -2, and the final +1 then returns -1. A match
        			// at index 0 returns 1.
        			if (-1==n) {n=-2;}
        			break;
        	case 3: 
        		if (FunctionParams[0] instanceof String) {
        			if (FunctionParams[0]!=null){
	    				strHost= FunctionParams[0].toString();
	    			}
	    			NumberUtils.SafeToInt(FunctionParams[2]);
	    			if (FunctionParams[1]!=null){
	    				strToSearch= FunctionParams[1].toString(); 
	    			}
	    			n=strHost.indexOf(strToSearch);
	    			if (-1==n) {n=-2;}        			        			
        		}else{//la version de tres parametros tiene un start posicion como parametro
        			// nStart is 1-based, so 1 searches from index 0. InStr(3, "abcabc", "b")
        			// searches from index 2, finds index 4 and returns 5.
        			int nStart=NumberUtils.SafeToInt(FunctionParams[0]);
        			if (FunctionParams[1]!=null){
	    				strHost= FunctionParams[1].toString();
	    			}
	    			if (FunctionParams[2]!=null){
	    				strToSearch= FunctionParams[2].toString(); 
	    			}
	    			n=strHost.indexOf(strToSearch,nStart-1);
	    			if (-1==n) {n=-2;}        			        			
        		}        		
        		break;
        	case 4: 
    			// The start is 1-based as in the three-argument form, and the fourth argument is
    			// never read.
    			int nStart=NumberUtils.SafeToInt(FunctionParams[0])-1;
    			if (FunctionParams[1]!=null){
    				strHost= FunctionParams[1].toString();
    			}
    			if (FunctionParams[2]!=null){
    				strToSearch= FunctionParams[2].toString(); 
    			}
    			n=strHost.indexOf(strToSearch,nStart);
    			if (-1==n) {n=-2;}        			        			
    			break;            	
        	default:	{
        		String sb=m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "InStr");
                throw new XoneScriptException(sb,-1,m_runtime.getCurrentCodeLine());
        	}            		
    	}
    	result= new Integer(n+1); //IF THE SUBSTRING IS FOUND, THEN THE RETURN VALUE IS ITS 1 BASED POSITION ON THE HOST STR	
    	return result;
	}//end of InternalInStr	
	/**
	 * clng, cint, int and fix all go through SafeToLongObj, so they share one conversion and yield
	 * a Long. cdbl and csng both yield a Double, cstr yields SafeToString's text, and cdate yields
	 * a java.util.Date.
	 */
	private Object InternalConvert(String FunctionName, Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
    	CheckNullParameters(FunctionName,FunctionParams);
    	CheckIncorrectParamCount(FunctionName,FunctionParams,1);
    	if ( FunctionName.compareToIgnoreCase("clng") == 0 || FunctionName.compareToIgnoreCase("cint") == 0|| FunctionName.compareToIgnoreCase("int") == 0){
    		result=NumberUtils.SafeToLongObj(FunctionParams[0]);
    	}else if ( FunctionName.compareToIgnoreCase("fix") == 0){
    		result=NumberUtils.SafeToLongObj(FunctionParams[0]);
    	}else if ( FunctionName.compareToIgnoreCase("cdbl") == 0 || FunctionName.compareToIgnoreCase("csng") == 0){
    		result=NumberUtils.SafeToDoubleObj(FunctionParams[0]);
    	}else if ( FunctionName.compareToIgnoreCase("cstr") == 0 ){
    		result=StringUtils.SafeToString(FunctionParams[0]);
    	}else if ( FunctionName.compareToIgnoreCase("cdate") == 0 ){
    		result=InternalCDate(FunctionParams);
    	}
    	else{
    		String sb=m_runtime.GetMessage("SYS_MSG_VBS_UNKNOWNSYMBOL","VBS Runtime Error. Unknown symbol '{0}'").replace("{0}", FunctionName);
            throw new XoneScriptException(sb,-1,m_runtime.getCurrentCodeLine());
    	}

    	return result;		
	}
	
	/**
	 * Math.sqrt of a negative number is NaN, which is returned as a Double instead of raising an
	 * error.
	 */
	private Object InternalSqrt(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
    	CheckNullParameters("Sqr",FunctionParams);
    	CheckIncorrectParamCount("Sqr",FunctionParams,1);
		double d=NumberUtils.SafeToDouble(FunctionParams[0]);
    	d=Math.sqrt(d);    	
    	result=  new Double(d);
		return result;
	}	
	
	/**
	 * Not is logical, not bitwise: the operand is reduced to a boolean by SafeToBool, and the
	 * opposite Boolean is returned.
	 */
	private Object ExecuteNotOperator(Object[] FunctionParams)throws XoneScriptException{
		Object result=null;
    	boolean b=false;
    	CheckNullParameters("operator NOT",FunctionParams);
    	CheckIncorrectParamCount("operator NOT",FunctionParams,1);    	            
		b=NumberUtils.SafeToBool(FunctionParams[0]);            
		b=b?false:true;
		result=new Boolean(b);     	
		return result;
	}
	
	/**
	 * Only null against null gives true; any two non-null operands, even the same object, give
	 * false.
	 */
	private Object ExecuteIsOperator(Object[] FunctionParams)throws XoneScriptException{
		Object result=null;
    	boolean b=false;
    	CheckNullParameters("operator IS",FunctionParams);
    	CheckIncorrectParamCount("operator IS",FunctionParams,2);
    	if (FunctionParams[0]==null && FunctionParams[1]==null){
    		b=true;    		            
    	}
		result=new Boolean(b);     	
		return result;
	}
	
	/**
	 * The caller has already evaluated both operands, so nothing is short-circuited. Each operand
	 * is reduced by SafeToBool and the two are combined logically into a Boolean; LogicOr below
	 * works the same way with or.
	 */
	private Object LogicAnd(Object[] FunctionParams)throws XoneScriptException{
		Object result=null;
    	boolean b=false,b1,b2;
    	CheckNullParameters("operator AND",FunctionParams);
    	CheckIncorrectParamCount("operator AND",FunctionParams,2);
    	b1=NumberUtils.SafeToBool(FunctionParams[0]);
    	b2=NumberUtils.SafeToBool(FunctionParams[1]);
    	b=b1&&b2;
		result=new Boolean(b);     	
		return result;
	}
	
	private Object LogicOr(Object[] FunctionParams)throws XoneScriptException{
		Object result=null;
    	boolean b=false,b1,b2;
    	CheckNullParameters("operator OR",FunctionParams);
    	CheckIncorrectParamCount("operator OR",FunctionParams,2);
    	b1=NumberUtils.SafeToBool(FunctionParams[0]);
    	b2=NumberUtils.SafeToBool(FunctionParams[1]);
    	b=b1||b2;
		result=new Boolean(b);     	
		return result;
	}
	
	/**
	 * After coercion, the left operand's type picks the method. Strings compare by UTF-16 code
	 * units and are case-sensitive, so "10" < "9" and "B" < "a" are both true. Calendars compare
	 * by instant, but the equality half of <= and >= uses Calendar.equals, which also compares
	 * calendar settings. Everything else compares as doubles. Both null gives false, even for <=.
	 */
	private Object CompareItems(String OperatorName, Object[] FunctionParams)throws XoneScriptException{
		Object result=null;
    	boolean bCompare=false;
    	CheckNullParameters(OperatorName,FunctionParams);
    	CheckIncorrectParamCount(OperatorName,FunctionParams,2);
    	CoerceValues(FunctionParams);
    	if (FunctionParams[0]!=null&&FunctionParams[1]!=null){
    		if (FunctionParams[0] instanceof String) {
    			//do string based operation
    			if (OperatorName.equals("<")) {
    				bCompare=(FunctionParams[0].toString().compareTo(FunctionParams[1].toString()) < 0 ? true:false   );
    			}else if (OperatorName.equals(">")) {
    				bCompare=(FunctionParams[0].toString().compareTo(FunctionParams[1].toString())> 0 ? true:false  );
    			}else if (OperatorName.equals("<=")) {
    				bCompare=(FunctionParams[0].toString().compareTo(FunctionParams[1].toString())<= 0 ? true:false  );
    			}else if (OperatorName.equals(">=")) {
    				bCompare=(FunctionParams[0].toString().compareTo(FunctionParams[1].toString())>= 0 ? true:false  );    
    			}    			
    			result=new Boolean(bCompare);
    		}else if (FunctionParams[0] instanceof Calendar) {
    			Calendar t1=ObjUtils.SafeToDate(FunctionParams[0]);
    			Calendar t2=ObjUtils.SafeToDate(FunctionParams[1]);
    			if (OperatorName.equals("<")) {
    				bCompare=t1.before(t2);
    			}else if (OperatorName.equals(">")) {
    				bCompare=t1.after(t2);
    			}else if (OperatorName.equals("<=")) {
    				bCompare=(t1.before(t2)||t1.equals(t2))?true:false;
    			}else if (OperatorName.equals(">=")) {
    				bCompare=(t1.after(t2)||t1.equals(t2))?true:false;    		    
    			}  
    			result=new Boolean(bCompare);
    		}else{
	    		double d1,d2;
	    		d1=NumberUtils.SafeToDouble(FunctionParams[0]);
	    		d2=NumberUtils.SafeToDouble(FunctionParams[1]);
	    		if (OperatorName.equals("<")) {
	    			bCompare=d1<d2?true:false;
	    		}else if (OperatorName.equals(">")) {
	    			bCompare=d1>d2?true:false;    		    
	    		}else if (OperatorName.equals("<=")) {
	    			bCompare=d1<=d2?true:false;
	    		}else if (OperatorName.equals(">=")) {
	    			bCompare=d1>=d2?true:false;    		    
	    		}  
    			result=new Boolean(bCompare);
    		}  
    	}else{
    		//arg one is null or two are null
    		//now we assure a false result
    		result = new Boolean(false);
    	}
		return result;
	}	
	/**
	 * Works in place on the two-element array. A single null is replaced by GetNullValue of the
	 * other operand. If the class names then differ, the left operand is converted to the right's
	 * class; if that throws, the right is converted to the left's class instead, and that second
	 * conversion is not guarded. When the classes already match, the right operand still passes
	 * through ChangeType to its own class. If both are null, the array is left untouched.
	 */
	private void CoerceValues(Object[] FunctionParams)throws XoneScriptException{
		Object vl;
		CheckIncorrectParamCount("CoerceValues",FunctionParams,2);
		if (FunctionParams[0]!=null||FunctionParams[1]!=null){        		
    		if (FunctionParams[0]==null){
    			vl=GetNullValue(FunctionParams[1]);
    			FunctionParams[0]=vl;
    		}else if (FunctionParams[1]==null){
    			vl=GetNullValue(FunctionParams[0]);
    			FunctionParams[1]=vl;    			
    		}
    		boolean bCnv=false;
    		try{
    			if (!FunctionParams[0].getClass().getName().equals(FunctionParams[1].getClass().getName())){	            		
		            vl=ObjUtils.ChangeType(FunctionParams[0],FunctionParams[1].getClass() );
		            FunctionParams[0]=vl;
		            bCnv=true;
    			}
	        }catch (Exception e){} 
	        if (!bCnv){
	        	vl=ObjUtils.ChangeType(FunctionParams[1],FunctionParams[0].getClass() );
	        	FunctionParams[1]= vl;
	        }
		}    	
	}
	
	/**
	 * Picks the value a null stands for next to CompareValue: "" beside a String, false beside a
	 * Boolean, Long 0 beside anything ObjUtils.IsNumeric accepts, and Double 0 for every other
	 * type.
	 */
	private Object GetNullValue(Object CompareValue){
		Object OutValue=null;
		if (CompareValue instanceof String ){
			OutValue="";
		}else if (CompareValue instanceof Boolean){
			OutValue=new Boolean(false);
		}else if (ObjUtils.IsNumeric(CompareValue)){
			OutValue=new Long(0);
		}else{
			if (ObjUtils.IsDate(CompareValue)){
				Calendar t=Calendar.getInstance();
				t.setTime( new Date(0));        		        		
			}
			OutValue = new Double(0);        		
		}
		return OutValue;
	}	
	
	/**
	 * Uses Math.pow on doubles, and a null operand gives null instead of an error. 2 ^ -1 gives
	 * 0.5, and (-8) ^ (1/3) gives NaN, because Math.pow rejects fractional powers of negative
	 * bases.
	 */
	private Object Power(Object[] FunctionParams)throws XoneScriptException{
		Object result=null;

    	CheckNullParameters("operator ^",FunctionParams);
    	CheckIncorrectParamCount("operator ^",FunctionParams,2);            	

    	if (FunctionParams[0]!=null&&FunctionParams[1]!=null){
    		double d1,d2;
    		d2=NumberUtils.SafeToDouble(FunctionParams[1]);
    		d1=NumberUtils.SafeToDouble(FunctionParams[0]);
    		d1=Math.pow(d1,d2);
    		result=new Double(d1);
    	}    
		return result;
	}	
	
	//Series approximation: the logarithm of the base is expanded, then exp(exp*ln(base))
	private double Power(double base,double exp){
		double x,p,sumX,sumY,xTemp;
		boolean gt1;
		int iter=20,i,j,oc,yTemp,k;
		
    	gt1 = (Math.sqrt( (base-1) * (base-1) ) <= 1)? false:true;
        oc = -1;
		if (exp - Math.floor(exp) == 0)
        {
            for (p = 1, i = 0; i < Math.abs(exp); ++i) p *= base;
            return exp < 0 ? 1/p : p;
        }
		x = gt1? base/(base-1): base-1;
        sumX = gt1? 1/x: x;
        for (i = 2; i < iter; ++i)
        {
        	p=x;
        	for (j = 1; j < i; ++j) p *= x;
            xTemp = gt1? 1/(i*p): (p/i);
            sumX += gt1? xTemp: oc*xTemp;
            oc *= -1;
        }
        x = exp * sumX;
        sumY = 1 + x;
        for (i = 2; i <= iter; ++i)
        {
            for (p = x, j = 1; j < i; ++j) p *= x;
            for (yTemp = 2, k = i; k > 2; --k) yTemp *= k;
            sumY += p / yTemp;
        }
        return sumY;
	}
	
	/**
	 * After coercion, a String left operand is a type mismatch. "/" always divides as doubles, so
	 * 7 / 2 gives 3.5, and a zero divisor gives Infinity or NaN. "\" converts both operands to
	 * long and truncates toward zero: 7 \ 2 gives 3, -7 \ 2 gives -3, and 7 \ 0 raises
	 * ArithmeticException. Both operands null gives null.
	 */
	private Object DivideItems(Object[] FunctionParams, boolean IntDiv)throws XoneScriptException{
		Object result=null;
		long l=0;
    	CheckNullParameters(IntDiv? "operator \\":"operator /",FunctionParams);
    	CheckIncorrectParamCount(IntDiv? "operator \\":"operator /",FunctionParams,2);            	
    	CoerceValues(FunctionParams);
    	
    	if (FunctionParams[0]!=null&&FunctionParams[1]!=null){
    		if (FunctionParams[0] instanceof String) {
    			throw new XoneScriptException( m_runtime.GetMessage("SYS_MSG_VBS_TYPEMISMATCH","VBS Runtime Error. Type Mismatch."),-1,m_runtime.getCurrentCodeLine());
    		}
    		if (!IntDiv) {
    			double d1,d2;
    			d2=NumberUtils.SafeToDouble(FunctionParams[1]);
    			d1=NumberUtils.SafeToDouble(FunctionParams[0]);
    			d1=d1/d2;
    			result=new Double(d1);                	
    		}
        	else if (FunctionParams[0] instanceof Long || FunctionParams[0] instanceof Integer || IntDiv) {
        		long l1,l2;
        		
        		l1=NumberUtils.SafeToLong(FunctionParams[0]);
        		l2=NumberUtils.SafeToLong(FunctionParams[1]);            		
        		l=l1/l2;            		
        		result =new Long(l);            		
        	}  
    	}
	    return result;
	}
	
	/**
	 * No coercion runs here. A String left operand is a type mismatch. A Double or Float on either
	 * side multiplies as doubles, so 3 * 2.5 gives 7.5. Everything else, a String right operand
	 * included, goes through SafeToLong and multiplies as long, where Java wraps silently on
	 * overflow. A null on either side gives null.
	 */
	private Object MultiplyItems(Object[] FunctionParams)throws XoneScriptException{
		Object result=null;
		long l=0;
    	CheckNullParameters("operator *",FunctionParams);
    	CheckIncorrectParamCount("operator *",FunctionParams,2);            	
    	
    	if (FunctionParams[0]!=null&&FunctionParams[1]!=null){
    		if (FunctionParams[0] instanceof String) {
    			throw new XoneScriptException( m_runtime.GetMessage("SYS_MSG_VBS_TYPEMISMATCH","VBS Runtime Error. Type Mismatch."),-1,m_runtime.getCurrentCodeLine());
    		}
            if (FunctionParams[0] instanceof Double || FunctionParams[0] instanceof Float || FunctionParams[1] instanceof Double || FunctionParams[1] instanceof Float) {
            	double d1,d2;
            	d1=NumberUtils.SafeToDouble(FunctionParams[0]);
            	d2=NumberUtils.SafeToDouble(FunctionParams[1]);
            	d1=d1*d2;
            	result=new Double(d1);
            }else {            		
        		long l1,l2;
        		l1=NumberUtils.SafeToLong(FunctionParams[0]);
        		l2=NumberUtils.SafeToLong(FunctionParams[1]);            		
        		l=l1*l2;            		
        		result =new Long(l);            		
        	} 
    	}
    	
	    return result;
	}
	
	private Object SubtractItems(Object[] FunctionParams)throws XoneScriptException{
		Object result=null;
		String strTmp;
		long l=0;
    	
    	//SUBSTRACT OPERATION IS MULTIPURPOSE
    	//Substracting DATE-DATE=DOUBLE, DATE-LONG=DATE, STRING-STRING=Removes STRING2 from STRING1,
    	//and int/int=int, double/int=double, etc
    	CheckNullParameters("operator -",FunctionParams);
    	CheckIncorrectParamCount("operator -",FunctionParams,2);            	
    	// The left operand's type after coercion picks the branch. Date minus date returns the
    	// difference in milliseconds as a Double, not in days, so one day apart gives 86400000.0.
    	// Date minus a number subtracts that many 24-hour spans, so 2 subtracts 172800000 ms, and
    	// a daylight-saving change can shift the clock time; the result is a new Calendar. Other
    	// left types, such as Boolean, raise a type mismatch.
    	CoerceValues(FunctionParams);
    	
    	if (FunctionParams[0]!=null&&FunctionParams[1]!=null){
    		if (FunctionParams[0] instanceof String) {
    			strTmp=FunctionParams[0].toString();
    			result= StringUtils.removeChars( strTmp, FunctionParams[1].toString()   );    			
    		}
    		else if (FunctionParams[0] instanceof Double || FunctionParams[0] instanceof Float ) {
    			double d1,d2;
    			d1=NumberUtils.SafeToDouble(FunctionParams[0]);
    			d2=NumberUtils.SafeToDouble(FunctionParams[1]);
    			d1=d1-d2;
    			result=new Double(d1);
        	}else if (FunctionParams[0] instanceof Long || FunctionParams[0] instanceof Integer ) {     			
        		long l1,l2;
        		l1=NumberUtils.SafeToLong(FunctionParams[0]);
        		l2=NumberUtils.SafeToLong(FunctionParams[1]);            		
        		l=l1-l2;
        		result =new Long(l);            		
        	}else  if (ObjUtils.IsDate( FunctionParams[0])) {            		
        		if (ObjUtils.IsDate( FunctionParams[1])) {                    		
        			Calendar g=(Calendar)FunctionParams[0];
        			double d1,d2;
        			d1=g.getTimeInMillis();
        			g=(Calendar)FunctionParams[1];
        			d2=g.getTimeInMillis();
        			d1=d1-d2;
        			result =new Double(d1);
        		}else {
        			//considering the second operand as a number of days
        			l=NumberUtils.SafeToLong(FunctionParams[1]);
        			Calendar g=(Calendar)FunctionParams[0];
        			Calendar t=Calendar.getInstance();
        			t.setTime( new Date(g.getTime().getTime() - 86400000L * l ));                    		     
        			result=t;
        		}            		
        	}else{
                throw new XoneScriptException("Error de ejecuci\u00f3n. No coinciden los tipos.",-1,m_runtime.getCurrentCodeLine());
        	}  
    	}
    			
		return result;
	}
	
	/**
	 * Used by "+". A String left operand after coercion concatenates, Double or Float
	 * adds as double, and Long or Integer adds as long. Any other left type, such as Boolean or
	 * Calendar, returns null without an error.
	 */
	private Object AddItems(Object[] FunctionParams)throws XoneScriptException{
		Object result=null;
		String strTmp;
		long l=0;
    	CheckNullParameters("operator +",FunctionParams);
    	CheckIncorrectParamCount("operator +",FunctionParams,2);        	
    	// Only the left operand's type is tested afterwards, so the direction in which
    	// CoerceValues converts decides between concatenation and arithmetic.
    	CoerceValues(FunctionParams);
    	//Check if VALUES are null to avoid exception;
		if (FunctionParams[0]!=null&&FunctionParams[1]!=null){
	    	if (FunctionParams[0] instanceof String){
	    			strTmp=FunctionParams[0].toString();
	    			// The right operand's toString text is appended.
	    			strTmp=strTmp+FunctionParams[1].toString();
	    			result=strTmp;
	    		}
	    	else if (FunctionParams[0] instanceof Double || FunctionParams[0] instanceof Float ) {
	    			double d1,d2;
	    			d1=NumberUtils.SafeToDouble(FunctionParams[0]);
	    			d2=NumberUtils.SafeToDouble(FunctionParams[1]);
	    			d1=d1+d2;
	    			result=new Double(d1);
	    	}
	    	else if (FunctionParams[0] instanceof Long || FunctionParams[0] instanceof Integer ) { 				
				long l1,l2;
				l1=NumberUtils.SafeToLong(FunctionParams[0]);
				l2=NumberUtils.SafeToLong(FunctionParams[1]);            		
				l=l1+l2;            		
				result =new Long(l);            		
	    	}
		}
		return result;
		
	}
	/**
	 * A null operand negates to Long 0. Type tags 1 to 3 are negated as long, tags 4 and 5 as
	 * double, and any other tag is a type mismatch. Negating Long.MIN_VALUE wraps back to itself.
	 */
	private Object UnaryMinus(Object[] FunctionParams)throws XoneScriptException{
		Object result=null;
		long l=0;
    	CheckNullParameters("operator unary -",FunctionParams);
    	CheckIncorrectParamCount("operator unary -",FunctionParams,1);            	

    	if (FunctionParams[0]==null){            		
    		result=new Long(0);
    	}else{
    		int nTypeTag=ObjUtils.GetTypeTag(FunctionParams[0]);
    		switch (nTypeTag){
    			case 1:
    			case 2:
    			case 3:
    				l=NumberUtils.SafeToLong(FunctionParams[0]);
    				l=-l;            		        			
    				result=new Long(l);
    				break;
    			case 4:
    			case 5:
    				double d=NumberUtils.SafeToDouble(FunctionParams[0]);
    				d=-d;
    				result=new Double(d);
    				break;
    			default:{
    				throw new XoneScriptException(  m_runtime.GetMessage("SYS_MSG_VBS_TYPEMISMATCH","VBS Runtime Error. Type Mismatch."),-1,m_runtime.getCurrentCodeLine());
    			}
    		}
    	}
    	
		return result;
	}
	
	/**
	 * A Calendar counts as a date only when its instant is after the epoch, so the epoch itself
	 * and any earlier time give false. Any other value is turned into text and parsed, and a parse
	 * that throws or lands at or before the epoch gives false. The empty string gives false
	 * without parsing.
	 */
	private Object InternalIsDate(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
		
    	CheckNullParameters("IsDate",FunctionParams);
    	CheckIncorrectParamCount("IsDate",FunctionParams,1);    	
    	    	
    	try{
    		Object val=FunctionParams[0];
    		if (val==null){
    			result=new Boolean(false);
    		}  
    		if("".equals(val)){
    			result=new Boolean(false);    			
    		}else if ( val instanceof Calendar){
    			long thetime=((Calendar)val).getTime().getTime();
        		if (thetime>0)result=new Boolean(true); else result= new Boolean(false);
    		}else{
    			boolean bResult=false;
    			try{
	    			Calendar calParse=StringUtils.ParseDateString(String.valueOf(val));
	    			long thetime=calParse.getTime().getTime();
	    			if (thetime<=0) bResult=false;
	    			else bResult=true;
    			}catch (Exception ex){}
    			result=new Boolean(bResult);
    		}
    		
    	}catch (Exception e){
    		String sb=m_runtime.GetMessage("SYS_MSG_VBS_RUNTIMEERROR","VBS Runtime Error. ");
    		sb=sb.concat(e.getMessage());
            throw new XoneScriptException( sb,-1,m_runtime.getCurrentCodeLine());
    	}
    	
		return result;		
	}
	/**
	 * Arguments are (interval, number, date). The number is taken only from a Long or Integer, so
	 * a Double such as 1.5 adds nothing. The date may be a Calendar, a Date or a String. Interval
	 * codes are case-sensitive: s, n, h, d, m and yyyy, and any other code, "D" included, counts
	 * as seconds. DateAdd("d", 2, x) adds 172800000 ms. The result is a new Calendar, and the
	 * input is left unmodified.
	 */
	private Object InternalDateAdd(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
		
    	CheckNullParameters("DateAdd",FunctionParams);
    	CheckIncorrectParamCount("DateAdd",FunctionParams,3);    	
    	try{
    		long number=0;
    		long ticks=1000;
    		String interval=null;
    		Calendar thedate=null;
    		interval=String.valueOf(FunctionParams[0]);
    		if(FunctionParams[1] instanceof Long){ number=((Long)FunctionParams[1]).longValue();};
    		if(FunctionParams[1] instanceof Integer){ number=((Integer)FunctionParams[1]).longValue();};
    		
    		if(FunctionParams[2] instanceof Calendar){ thedate=(Calendar)FunctionParams[2];};
    		if(FunctionParams[2] instanceof Date){ 
    			thedate=Calendar.getInstance();
    			thedate.setTime((Date)FunctionParams[2]);
    		};
    		if(FunctionParams[2] instanceof String){ thedate=ObjUtils.SafeToDateFromInstance( FunctionParams[2]); }    		
    		if("s".equals(interval)){//seconds
    			ticks=1000;
    		}else if("n".equals(interval)){//minutes
    			ticks=1000*60;
    		}else if("h".equals(interval)){//hours
    			ticks=1000*60*60;
    		}else if("d".equals(interval)){//days
    			ticks=1000*60*60*24;
    		}else if("m".equals(interval)){//months
    			ticks=1000L*60*60*24*28;
    		}else if("yyyy".equals(interval)){//years
    			ticks=1000L*60*60*24*365;
    		}
    		Calendar t=Calendar.getInstance();
			// Months and years are added as calendar fields on a copy of the date, so Jan 31 plus
			// 1 month gives the last day of February. Other intervals add a fixed millisecond span.
			if("m".equals(interval)||"yyyy".equals(interval)){
				thedate=(Calendar)thedate.clone();
				thedate.add("m".equals(interval)?Calendar.MONTH:Calendar.YEAR,(int)number);
				number=0;
			}
			t.setTime( new Date(thedate.getTime().getTime() + (number * ticks) ));    		    		    		    		    		
			result=t;
    		
    	}catch (Exception e){
    		String sb=m_runtime.GetMessage("SYS_MSG_VBS_RUNTIMEERROR","VBS Runtime Error. ");
    		sb=sb.concat(e.getMessage());
            throw new XoneScriptException( sb,-1,m_runtime.getCurrentCodeLine());    		
    	}
    	
		return result;		
	}
	
	/**
	 * Arguments are (interval, first, second). The result is (second - first) divided by the
	 * interval span, truncated toward zero into a Long. The spans are fixed: from Jan 1 at
	 * midnight to Jan 3 at 10:00, "d" gives 2, and 60 days with "m" gives 2. Interval codes are
	 * case-sensitive, and unknown codes count seconds.
	 */
	private Object InternalDateDiff(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
		
    	CheckNullParameters("DateDiff",FunctionParams);
    	CheckIncorrectParamCount("DateDiff",FunctionParams,3);    	
    	try{
    		long ticks=1000;
    		String interval=null;
    		Calendar date1=null, date2=null;
    		interval=String.valueOf(FunctionParams[0]);
    		date1=ObjUtils.SafeToDate(FunctionParams[2]);
    		date2=ObjUtils.SafeToDate(FunctionParams[1]);    		
    		if("s".equals(interval)){//seconds
    			ticks=1000;
    		}else if("n".equals(interval)){//minutes
    			ticks=1000*60;
    		}else if("h".equals(interval)){//hours
    			ticks=1000*60*60;
    		}else if("d".equals(interval)){//days
    			ticks=1000*60*60*24;
    		}else if("m".equals(interval)){//months (28 days)
    			ticks=1000L*60*60*24*28;
    		}else if("yyyy".equals(interval)){//years (365 days)
    			ticks=1000L*60*60*24*365;
    		}
			long lResult=(date1.getTime().getTime() - date2.getTime().getTime())/ticks;
			result= new Long(lResult);
    	}catch (Exception e){
    		String sb=m_runtime.GetMessage("SYS_MSG_VBS_RUNTIMEERROR","VBS Runtime Error. ");
    		sb=sb.concat(e.getMessage());
            throw new XoneScriptException( sb,-1,m_runtime.getCurrentCodeLine());    		
    	}
    	
		return result;		
	}
	
	/**
	 * Always returns a java.util.Date, whereas DateAdd returns a Calendar. Null, and text that
	 * ParseDateString cannot read, both become the epoch, Date(0), instead of raising an error. A
	 * Calendar is reduced to its instant.
	 */
	private Object InternalCDate(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
		
		CheckNullParameters("CDate",FunctionParams);
    	CheckIncorrectParamCount("CDate",FunctionParams,1);  
    	Object val=FunctionParams[0];
    	if (val==null){
    		val =new Date(0);    		
    	}else if (val instanceof Date){
    		//already a Date
    	}else if ( val instanceof Calendar){
    		val = ((Calendar)val).getTime();    		
    	}else{
    		Calendar cal=StringUtils.ParseDateString(String.valueOf( val ), 4);    		
    		if (cal==null){
    			val =new Date(0);
    		}else{
    			val=cal.getTime();            			
    		}        			
    	}		    	
    	
    	result = val;
		return result;		
	}
	
	/**
	 * Null gives "" rather than null. Case mapping uses String.toLowerCase with the default
	 * locale, and UCase below does the same with toUpperCase.
	 */
	private Object InternalLCase(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
		CheckNullParameters("LCase",FunctionParams);
    	CheckIncorrectParamCount("LCase",FunctionParams,1);          
    	Object val=FunctionParams[0];
    	if (val==null){
    		result="";    		
    	}else{
    		result=val.toString().toLowerCase();
    	}
    	
		return result;		
	}
	
	private Object InternalUCase(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
		CheckNullParameters("UCase",FunctionParams);
    	CheckIncorrectParamCount("UCase",FunctionParams,1);          
    	Object val=FunctionParams[0];
    	if (val==null){
    		result="";    		
    	}else{
    		result=val.toString().toUpperCase();
    	}
    	
		return result;		
	}
	
	private Object InternalAbs(Object[]FunctionParams) throws XoneScriptException{
		Object result=null;
		CheckNullParameters("Abs",FunctionParams);
    	CheckIncorrectParamCount("Abs",FunctionParams,1);          
    	Object val=FunctionParams[0];
    	// Null gives Long 0, the same result as a value that cannot be converted.
    	if (val==null){
    		result=new Long(0);    		
    	}else{
    		try{
	    		// Long, Integer, Double and integer strings are handled, so "-5" gives 5. Float,
	    		// other types and strings such as "2.5" give Long 0.
	    		if ( val instanceof Integer ){
	    			// Widening to long first keeps Math.abs from overflowing on Integer.MIN_VALUE,
	    			// which gives 2147483648.
	    			return new Long( Math.abs(  ((Integer)val).longValue() ) );
	    		}
	    		if ( val instanceof Long ){
	    			return new Long( Math.abs(  ((Long)val).longValue() ) );
	    		}
	    		if ( val instanceof Double ){
	    			return new Double( Math.abs(  ((Double)val).doubleValue() ) );
	    		}
	    		if ( val instanceof String ){
	    			return new Long( Math.abs(  Long.parseLong( (String )(val) ) ) );
	    		}	    		
	    	}catch (java.lang.NumberFormatException ne){
	    		//invalid conversions fall through to zero
	    	}    		
    		result=new Long(0);
    	}
    	
		return result;		
	}
	
	/**
	 * No type information is published for any element name; callers always get null.
	 */
	public IRuntimeTypeInfo GetTypeInfo(String ElementName){
		return null;
	}    	    	
	/**
	 * This object exposes only functions through Invoke, so any property access raises the
	 * runtime's no-properties error.
	 */
	public Object GetPropertyManager(String PropertyName, Object[] PropertyParams) throws XoneScriptException{
		throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_CLASSHASNOPROPS","VBS Runtime Error. This object has no properties nor methods."),-1,m_runtime.getCurrentCodeLine());
	}	
		
	/**
	 * Requires an exact count. Routines with optional arguments check the length themselves
	 * instead of calling this.
	 */
	private void CheckIncorrectParamCount(String FunctionName,Object[] FunctionParams,int ExpectedCount ) throws XoneScriptException{
    	if (FunctionParams.length!=ExpectedCount){ 
    		String sb=m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", FunctionName);
            throw new XoneScriptException(sb,-1,m_runtime.getCurrentCodeLine());
        }
    }
    
    /**
     * Only the array reference is checked. Null elements pass, and each routine decides what a
     * null argument means.
     */
    private void CheckNullParameters(String FunctionName,Object[] FunctionParams) throws XoneScriptException{
    	if (FunctionParams==null){
    		String sb=m_runtime.GetMessage("SYS_MSG_VBS_NULLPARAMS","VBS Runtime Error. Expected parameters for '{0}'").replace("{0}", FunctionName);
            throw new XoneScriptException(sb,-1,m_runtime.getCurrentCodeLine());
    	}
    }
	
	/**
	 * Lowercases the name and scans a fixed list. Every name in the list has a branch in Invoke,
	 * which matches word names without regard to case. A name added to Invoke must also be added
	 * here for this check to report it.
	 */
	public boolean isRuntimeFunction(String ObjectName)
	{
		boolean found=true;
		String strTmp=ObjectName.toLowerCase();
		String strNames[]={"+","*","-","/","=","<",">","<>","and","or","is","not","^","-+",">=","<=","\\","&",
				"mod","acos","atn","cos","sin","sqr","clng","cint","cstr","cdbl","csng","cdate","instr","mid","len","lenb"
				,"right","left","replace","array","isempty","isnull","isdate","month","monthname","day","year","chr","int","formatnumber",
				"trim","hour","minute","second","isnumeric","string","week","dateadd","datediff","lcase","ucase","abs","split","ubound",
				"round","weekday","formatdatetime","createobject","createobjectex","strcomp","fix"};
		int n=strNames.length;
		for (int i=0;i<n;i++)
		{
			if (strTmp.equals(strNames[i])) 
				return found;
		}
		found=false;
		return found;
	}
	

}//end of class
