package xone.runtime.core;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import xone.localization.utils.XoneMessageHolder;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * String evaluation utilities.
 */
public class FormulaParser {

    /**
     * Creates a new instance of FormulaParser
     */
    public FormulaParser(XoneMessageHolder Messages) {
    // The holder supplies the localized text for the unknown-operator error.
    m_messages=Messages;            
    }

    private XoneMessageHolder m_messages;
    
    
    /**
     * Gets the inner stack object used to hold formulas.
     *
     * @return Internal FormulaParseStack object with parsed formulas.
     */
    public FormulaParseStack getStack() {
        return m_stack;
    }

    /**
     * Gets the current type tag being used by the parser.
     *
     * @return String containing the type tag.
     */
    public String getType() {
        return m_strType;
    }

    /**
     * Sets the current type tag to coerce the values being parsed.
     *
     * @param value String containing a valid type tag.
     */
    public void setType(String value) {
        m_strType = value;
    }

    /**
     * Gets the last error occurred during a formula parsing operation.
     *
     * @return Integer corresponding to the error occurred.
     */
    public int getError() {
        // Error codes are -3 from add, -4 from subtract and -5 from divide or multiply. Nothing
        // shown resets it, so it keeps the last failure code.
        return m_nError;
    }

    /**
     * Parses the text contained in FormulaText for single formulas, feeding the
     * local formula stack.
     *
     * @param FormulaText String that holds text supposedly containing formulas.
     * @return Integer. Parsing process final index, or -1 on error.
     */
    public int ParseFormula(String FormulaText) {
        return ParseFormula(FormulaText, 0);
    }

    /**
     * Parses the text contained in FormulaText for single formulas, feeding the
     * local formula stack.
     *
     * @param FormulaText String that holds text supposedly containing formulas.
     * @param Start Integer number denoting the start position of the parsing
     * process in the input text.
     * @return Integer. Parsing process final index.
     */
    public int ParseFormula(String FormulaText, int Start) {
        // The value -1 is returned by every early exit and signals a parse error to callers.
        int i = -1;
        // Operators of this level whose right operand may still grow, lowest priority first.
        Vector<String> waiting = new Vector<String>();

        // Start 0 marks the top-level call, which resets the stack. Recursive calls pass a later
        // position and keep it.
        if (Start == 0) {
            m_stack.Clear();
        }

        int ln = FormulaText.length();

        int i1 = Start;
        while (i1 < ln) {
            String token = GetNextToken(FormulaText, i1);
            // The token is never empty while i1 < ln, so the loop always advances. Example: "2+3"
            // leaves [2, 3, +] on the stack and returns 3.
            i1 += token.length();

            if (token.length() > 0 && IsOperator(token)) {
                int x = OperatorPriority(token);

                // Waiting operators of the same or a higher priority take the operand before this
                // one, so "a+b*c" gives [a, b, c, *, +] and "a-b-c" gives [a, b, -, c, -].
                while (!waiting.isEmpty() && OperatorPriority(waiting.lastElement()) >= x) {
                    m_stack.PushToken(waiting.remove(waiting.size() - 1));
                }
                waiting.add(token);
                // The operand right after the operator is read immediately.
                token = GetNextToken(FormulaText, i1);
                i1 += token.length();
                // Two operators in a row are a parse error.
                if (IsOperator(token)) {
                    return i;
                }
            }

            if (token.equals("(")) {
                token = "";
                int x = ParseFormula(FormulaText, i1);
                if (-1 == x) {
                    return i;
                }
                i1 = x;
            }

            if (token.equals(")")) {
                break;
            }

            if (token.trim().length() > 0) {
                // Operands are pushed before their operator; the blank before a "(" is no operand.
                m_stack.PushToken(token);
            }
        }

        while (!waiting.isEmpty()) {
            m_stack.PushToken(waiting.remove(waiting.size() - 1));
        }
        i = i1;

        return i;
    }

    /**
     * Determines if a given input text is an operator.
     *
     * @param Token String containing a token to test.
     * @return Boolean. True if the token is an operator, and false otherwise.
     */
    public static boolean IsOperator(String Token) {
        boolean z = false;

        // Null or empty text is never an operator.
        if (StringUtils.IsEmptyString(Token)) {
            return z;
        }

        String[] strOperators = {"+", "-", "*", "/", "and", "or", "=", "<>", "><"};
        // Matching is case-insensitive, so "AND" and "Or" both count.
        String str = Token.toLowerCase();

        for (int i = 0; i < strOperators.length; i++) {
            String s = strOperators[i];
            if (s.equals(str)) {
                return true;
            }
        }

        return z;
    }

    /**
     * Evaluates a set of tokens from the inner stack returning a consolidated
     * result. If FormulaText is empty, the current stack is evaluated.
     *
     * @param FormulaText String that holds text supposedly containing formulas.
     * @return Object containing the parsed expressions of the formulas within
     * input text.
     */
    public Object EvaluateFormula(String FormulaText) throws XoneGenericException {
        Object token_op = null;

        // Empty text skips parsing and evaluates whatever is already on the stack. A parse
        // returning -1 yields null.
        if (StringUtils.IsEmptyString(FormulaText) || ParseFormula(FormulaText) != -1) {
            Vector<Object> stk = m_stack.getTokenList();

            // Tokens are in the order ParseFormula writes them, operands before their operator
            // ("2+3" is [2, 3, +]): each operator takes the two values before it, and its result
            // takes their place. An operator with fewer than two values before it throws.
            for (int k = 0; m_stack.getCount() > 1 && k < stk.size(); k++) {
                Object token = stk.elementAt(k);

                String strTmp = token.toString();
                if (strTmp != null) {
                    String str = strTmp;
                    if (IsOperator(str)) {
                    	boolean allOperators=str.equals("+") || str.equals("-") || str.equals("/") ||
                                str.equals("*") || str.equals("&") || str.equalsIgnoreCase("and") || str.equalsIgnoreCase("or") ||
                                str.equals("=") || str.equals("<>");
                        
                    	// "><" passes IsOperator but is not in this list, so it raises error
                    	// -9797.
                    	if (!allOperators)
                        {
                        	String sb=m_messages.GetMessage("SYS_MSG_FORMULAERROR","CFormulaParser::EvaluateFormula failed. Unknown operator '{0}'").replace("{0}", str);
                            throw new XoneGenericException(-9797, sb);
                        }
                        Object token1 = stk.elementAt(k - 2);
                        Object token2 = stk.elementAt(k - 1);
                        token_op=ExecuteOperator(str,token1,token2);
                        
                        stk.removeElementAt(k);
                        stk.removeElementAt(k - 1);
                        stk.setElementAt(token_op, k - 2);
                        k -= 2;
                    }
                }
            }

            // An empty stack throws NoSuchElementException here. The returned element is removed
            // only when it equals the last operator result.
            Object o = stk.firstElement();
            stk.removeElement(token_op);
            return o;
        }

        return null;
    }

    /**
     * Executes a single operation according to input parameters.
     *
     * @param Operator String containing a valid operator.
     * @param Token1 First object to be used for the operation.
     * @param Token2 Second object to be used for the operation.
     * @return Object containing the results of the operation.
     */
    private Object ExecuteOperator(String Operator, Object Token1, Object Token2) {
        Object o = null;

        // A literal ("1") takes the type of the number beside it, and a whole number beside a
        // decimal turns decimal, so [PRECIO]+1 adds instead of joining text and 2.5*3 gives 7.5.
        // A literal with a decimal point ("1.5") counts as a decimal, so [CANT]*1.5 gives 4.5.
        if (Token1 instanceof String && Token2 instanceof Number && Token1.toString().indexOf('.') >= 0)
            Token1 = ObjUtils.ChangeType(Token1.toString().trim(), Double.class);
        if (Token2 instanceof String && Token1 instanceof Number && Token2.toString().indexOf('.') >= 0)
            Token2 = ObjUtils.ChangeType(Token2.toString().trim(), Double.class);
        if (Token1 instanceof Number && (Token2 instanceof String || Token1 instanceof Double && Token2 instanceof Number))
            Token2 = ObjUtils.ChangeType(Token2.toString().trim(), Token1.getClass());
        if (Operator.equals("+")) {
            // Token1 is converted to Token2's class before each operation (except a "+" involving a
            // date), so the right operand's type selects the arithmetic branch.
            boolean bDate = Token1 instanceof Calendar || Token1 instanceof Date || Token2 instanceof Calendar || Token2 instanceof Date;
            o = AddTokens(bDate ? Token1 : ObjUtils.ChangeType(Token1, Token2.getClass()), Token2); // Date+Number                                           
        } else if (Operator.equals("-")) {
            Token1 = ObjUtils.ChangeType(Token1, Token2.getClass());
            o = SubtractTokens(Token1, Token2);
        } else if (Operator.equals("/")) {
            Token1 = ObjUtils.ChangeType(Token1, Token2.getClass());
            o = DivideTokens(Token1, Token2);
        } else if (Operator.equals("*")) {
            Token1 = ObjUtils.ChangeType(Token1, Token2.getClass());
            o = MultiplyTokens(Token1, Token2);
        } else if (Operator.equals("&")) {
            Token1 = ObjUtils.ChangeType(Token1, Token2.getClass());
            if (!(Token1 instanceof String)) {
                Token1 = Token1.toString();
            }
            o = AddTokens(Token1, (!(Token2 instanceof String) ? Token2.toString() : Token2));
        } else if (Operator.equalsIgnoreCase("and")) {
            Token1 = ObjUtils.ChangeType(Token1, Token2.getClass());
            o = LogicAnd(Token1, Token2);
        } else if (Operator.equalsIgnoreCase("or")) {
            Token1 = ObjUtils.ChangeType(Token1, Token2.getClass());
            o = LogicOr(Token1, Token2);
        } else if (Operator.equals("=")) {
            Token1 = ObjUtils.ChangeType(Token1, Token2.getClass());
            o = new Boolean(LogicEquals(Token1, Token2));
        } else if (Operator.equals("<>")) {
            Token1 = ObjUtils.ChangeType(Token1, Token2.getClass());
            o = new Boolean(LogicNotEquals(Token1, Token2));
        }

        return o;
    }

    /**
     * Evaluates a set of tokens from the inner stack returning a consolidated
     * result.
     *
     * @return Object containing the parsed expressions of the formulas within
     * input text.
     */
    public Object EvaluateFormula() throws XoneGenericException {
        return EvaluateFormula(null);
    }

    /**
     * Tells if two objects are not equals.
     *
     * @param Token1 First object for the comparison.
     * @param Token2 Second object for the comparison.
     * @return Boolean. True if both objects differ, and false otherwise.
     */
    private boolean LogicNotEquals(Object Token1, Object Token2) {
        // Throws NullPointerException if Token1 is null.
        return !(Token1.equals(Token2));
    }

    /**
     * Tells if two objects are equals.
     *
     * @param Token1 First object for the comparison.
     * @param Token2 Second object for the comparison.
     * @return Boolean. True if both objects equals, and false otherwise.
     */
    private boolean LogicEquals(Object Token1, Object Token2) {
        // Throws NullPointerException if Token1 is null.
        return (Token1.equals(Token2));
    }

    /**
     * Gets the logical value implied by a logical or between two objects.
     *
     * @param Token1 First operator for the logical or.
     * @param Token2 Second operator for the logical or.
     * @return Object containing a Boolean that represents the result of applying
     * the logical or.
     */
    private Object LogicOr(Object Token1, Object Token2) {
        Boolean b;
        try {
            // Any exception, including a conversion result that is not a Boolean, yields false
            // instead of propagating.
            Boolean bVal2 = (Boolean) ObjUtils.ChangeNativeType(Token2, 3);
            Boolean bVal1 = (Boolean) ObjUtils.ChangeNativeType(Token1, 3);
            boolean z = (bVal1.booleanValue() || bVal2.booleanValue()) ? true : false;
            b = new Boolean(z);
        } catch (Exception e) {
            b = new Boolean(false);
        }

        return b;
    }

    /**
     * Gets the logical value implied by a logical and between two objects.
     *
     * @param Token1 First operator for the logical and.
     * @param Token2 Second operator for the logical and.
     * @return Object containing a Boolean that represents the result of applying
     * the logical and.
     */
    private Object LogicAnd(Object Token1, Object Token2) {
        Boolean b;
        try {
            // Any exception, including a conversion result that is not a Boolean, yields false
            // instead of propagating.
            Boolean bVal1 = (Boolean) ObjUtils.ChangeNativeType(Token1, 3);
            Boolean bVal2 = (Boolean) ObjUtils.ChangeNativeType(Token2, 3);
            boolean z = (bVal1.booleanValue() && bVal2.booleanValue()) ? true : false;
            b = new Boolean(z);
        } catch (Exception e) {
            b = new Boolean(false);
        }

        return b;
    }

    /**
     * Gets the priority of an operator used in an expression for evaluation
     * pourposes.
     *
     * @param Operator String containing the operator to evaluate.
     * @return Integer representing the expression priority of the operator
     * within evaluation processes.
     */
    private int OperatorPriority(String Operator) {
        int i = 0;
        // Priorities are 1 for "=" and "<>", 2 for "+" and "-", and 3 for "*" and "/". "and" and
        // "or" get 0, the lowest.
        String strOper = Operator.toLowerCase();
        if (strOper.equals("=") || strOper.equals("<>")) {
            i = 1;
        } else if (strOper.equals("+") || strOper.equals("-")) {
            return 2;
        } else if (strOper.equals("*") || strOper.equals("/")) {
            return 3;
        }
        return i;
    }

    /**
     * Extracts a single token from the text according to the input start
     * position.
     *
     * @param FormulaText String containing the input text.
     * @param Start Integer number specifying the start position in the input
     * string.
     * @return String. If no token could be extracted, an empty string it would be
     * returned.
     */
    private String GetNextToken(String FormulaText, int Start) {
        int i;
        int l = FormulaText.length();
        String s = "";
        // Characters accumulate until one from tokens is met. A token character at Start is
        // returned alone. Letters and spaces never split, so "ab+c" gives "ab" from 0 and "+" from
        // 2.
        for (i = Start; i < l; i++) {
            String ch = FormulaText.substring(i, i + 1);
            if (tokens.indexOf(ch) == -1) {
                s += ch;
            } else {
                if (s.length() == 0) {
                    s = ch;
                }

                // Joins "<" and ">" into the "<>" operator
                if (s.equals("<")) {
                    // The bounds check keeps substring in range when "<" is the last character.
                    if (i < l - 1) {
                        if (FormulaText.substring(i + 1, i + 2).equals(">")) {
                            i++;
                            s += FormulaText.substring(i, i + 1);
                        }
                    }
                }
                break;
            }
        }
        return s;
    }

    /**
     * Divides two objects (by now using numeric operations).
     *
     * @param Token1 First operand of the division
     * @param Token2 Second operator of the division
     * @return Object containing the result of the operation.
     */
    private Object DivideTokens(Object Token1, Object Token2) {
        boolean bError = false;
        Object o = null;

        int nTypeTag = ObjUtils.GetTypeTag(Token1);
        switch (nTypeTag) {
            case 1:
            case 2: {
                Long Token11 = NumberUtils.SafeToLongObj(Token1);
                Long Token21 = NumberUtils.SafeToLongObj(Token2);
                // A zero divisor yields 0 instead of an ArithmeticException. Long division
                // truncates, so 7/2 gives 3.
                if (Token21 != 0) {
                    long num = Token11 / Token21;
                    o = new Long(num);
                } else {
                    o = new Long(0);
                }
                break;
            }

            case 4:
            case 5: {
                Double Token11 = NumberUtils.SafeToDoubleObj(Token1);
                Double Token21 = NumberUtils.SafeToDoubleObj(Token2);
                // Divisors within 0.000001 of zero give 0.0, so 1.0/0.0000005 gives 0.0.
                if (Math.abs(Token21) > 0.000001) {
                    double num = Token11 / Token21;
                    o = new Double(num);
                } else {
                    o = new Double(0);
                }
                break;
            }
            // For this tag the result is Token2's text, with no division.
            case 100: {
                o = Token2.toString();
                break;
            }

            case 101:
            case 102: {
                o = ObjUtils.SafeToDate(Token1);
                break;
            }
        }

        if (bError) {
            if (o != null) {
                o = null;
            }

            m_nError = -5;
        }

        return o;
    }

    /**
     * Multiplies two objects (by now using numeric operations).
     *
     * @param Token1 First operand of the multiplication
     * @param Token2 Second operator of the multiplication
     * @return Object containing the result of the operation.
     */
    private Object MultiplyTokens(Object Token1, Object Token2) {
        boolean bError = false;
        Object o = null;

        int nTypeTag = ObjUtils.GetTypeTag(Token1);
        switch (nTypeTag) {
            case 1:
            case 2: {
                Long Token21 = NumberUtils.SafeToLongObj(Token2);
                Long Token11 = NumberUtils.SafeToLongObj(Token1);
                // Long multiplication overflow wraps silently.
                long num = Token11 * Token21;
                o = new Long(num);
                break;
            }

            case 4:
            case 5: {
                Double Token21 = NumberUtils.SafeToDoubleObj(Token2);
                Double Token11 = NumberUtils.SafeToDoubleObj(Token1);
                double num = Token11 * Token21;
                o = new Double(num);
                break;
            }
            case 100: {
                o = Token1.toString();
                break;
            }

            case 101:
            case 102: {
                o = ObjUtils.SafeToDate(Token1);
                break;
            }
        }

        if (bError) {
            if (o != null) {
                o = null;
            }

            m_nError = -5;
        }

        return o;
    }

    /**
     * Subtracts two objects (by now using numeric operations).
     *
     * @param Token1 First operand of the subtraction
     * @param Token2 Second operator of the subtraction
     * @return Object containing the result of the operation.
     */
    private Object SubtractTokens(Object Token1, Object Token2) {
        boolean bError = false;
        Object o = null;

        int nTypeTag = ObjUtils.GetTypeTag(Token1);
        switch (nTypeTag) {
            case 1:
            case 2: {
                Long Token21 = NumberUtils.SafeToLongObj(Token2);
                Long Token11 = NumberUtils.SafeToLongObj(Token1);
                o = new Long(Token11 - Token21.longValue());
                break;
            }

            case 4:
            case 5: {
                Double Token21 = NumberUtils.SafeToDoubleObj(Token2);
                Double Token11 = NumberUtils.SafeToDoubleObj(Token1);
                o = new Double(Token11 - Token21.doubleValue());
                break;
            }
            case 100: {
                String str1 = Token1.toString();
                String str2 = Token2.toString();
                str1 = StringUtils.removeChars(str1, str2);
                o = str1;
                break;
            }

            case 101:
            case 102: {
                Calendar dt1 = ObjUtils.SafeToDate(Token1);
                // A date Token2 gives the millisecond difference stored in a Calendar. Any other
                // Token2 counts as days, so date minus 3 moves back three days.
                if (ObjUtils.GetTypeTag(Token2) == 102) {
                    Calendar dt2 = ObjUtils.SafeToDate(Token2);
                    long l = dt1.getTime().getTime() - dt2.getTime().getTime();
                    dt1.setTime(new Date(l));
                    o = dt1;
                    break;
                }

                Long Token21 = NumberUtils.SafeToLongObj(Token2);
                // intValue truncates day counts outside the int range.
                int n = Token21.intValue();
                dt1.add(Calendar.DATE, -n);
                o = dt1;
                break;
            }
        }

        if (bError) {
            if (o != null) {
                o = null;
            }

            m_nError = -4;
        }

        return o;
    }

    /**
     * Adds two objects (by now using numeric operations) one of them applying
     * the other like an incremental or accumulator.
     *
     * @param Token1 First operand of the sum
     * @param Token2 Second operator of the sum
     * @return Object containing the result of the operation.
     */
    private Object AddTokens(Object Token1, Object Token2) {
        Object o = null;
        boolean bError = false;

        // Como no puede tirarse una fecha contra un numero/string, la ponemos siempre primero
        if (!(Token1 instanceof java.util.Calendar) && (Token2 instanceof java.util.Calendar)) {
            Object token_op = Token1;
            Token1 = Token2;
            Token2 = token_op;
        }

        // The type is read after the swap, so Number+Date and Date+Number both reach the date
        // branch.
        int nTypeTag = ObjUtils.GetTypeTag(Token1);

        switch (nTypeTag) {
            case 1:
            case 2: {
                // Token1 passes through double and longValue, which truncates fractions, so 2.9
                // contributes 2.
                Double Token11 = NumberUtils.SafeToDoubleObj(Token1);
                Long Token21 = NumberUtils.SafeToLongObj(Token2);
                o = new Long(Token21.longValue() + Token11.longValue());
                break;
            }

            case 4:
            case 5: {
                Double Token11 = NumberUtils.SafeToDoubleObj(Token1);
                Double Token21 = NumberUtils.SafeToDoubleObj(Token2);
                o = new Double(Token21.doubleValue() + Token11.doubleValue());
                break;
            }
            case 100: {
                String str1 = Token1.toString();
                String str2 = Token2.toString();
                o = str1 + str2;
                break;
            }

            case 101:
            case 102: {
                Calendar dt1 = ObjUtils.SafeToDate(Token1);

                // Adding two dates is rejected: the result is null and the error code becomes -3.
                if (!(Token2 instanceof java.util.Calendar) &&
                        !(Token2 instanceof java.util.Date)) {
                    Long Token21 = NumberUtils.SafeToLongObj(Token2);
                    int n = Token21.intValue();
                    dt1.add(Calendar.DATE, n);
                    o = dt1;
                } else {
                    o = null;
                    bError = true;
                }

                break;
            }
        }

        if (bError) {
            if (o != null) {
                o = null;
            }

            m_nError = -3;
        }

        return o;
    }
    /**
     * Stands for the stack holding the parsed tokens.
     */
    protected FormulaParseStack m_stack = new FormulaParseStack();
    /**
     * Stands for the current type tag being used by the parser.
     */
    protected String m_strType = "N6";
    /**
     * Stands for the current error code tag resulting from operations.
     */
    protected int m_nError;
    /**
     * Stands for the current array of valid single char tokens when parsing.
     */
    protected static String tokens = "()+-*/=<>";
}
