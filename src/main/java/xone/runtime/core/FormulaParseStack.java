package xone.runtime.core;

import java.util.Vector;

/**
 * Custom expression parsing stack.
 */
public class FormulaParseStack {

    /**
     * Creates a new instance of FormulaParseStack
     */
    public FormulaParseStack() {
    }

    /**
     * Removes all elements from the underlying vector.
     */
    public void Clear() {
        m_tokens.removeAllElements();
    }

    /**
     * Pushes an element into the underlying vector.
     *
     * @param Token Object. Any kind of object to be inserted into the stack.
     */
    public void PushToken(Object Token) {
        m_tokens.addElement(Token);
    }

    /**
     * Removes the last element of the stack and returns it. If there are no
     * elements in the stack, a null value is returned.
     *
     * @return Object. Any kind of object previously inserted.
     */
    public Object PopToken() {
        Object Token = null;

        // An empty stack returns null, so callers cannot tell an empty stack from a pushed null.
        if (m_tokens.size() == 0) {
            Token = null;
        } else {
            Token = m_tokens.lastElement();
            m_tokens.removeElementAt(m_tokens.size() - 1);
        }

        return Token;
    }

    /**
     * Determines if the first element in the stack is a value rather than an
     * operator.
     *
     * @return Boolean. True if the first element is not an operator, and false
     * if it is an operator or the stack is empty.
     */
    public boolean IsTopValue() {
        boolean z = false;
        if (m_tokens.size() == 0) {
            return z;
        }

        // Index 0 is the first element pushed, which is also the one EvaluateFormula consumes
        // first.
        Object Token = m_tokens.elementAt(0);
        // Non-string tokens always count as values. Strings count as values unless IsOperator
        // matches them.
        if (!(Token instanceof String)) {
            z = true;
        } else if (!FormulaParser.IsOperator(Token.toString())) {
            z = true;
        }

        return z;
    }

    /**
     * Retrieves the underlying vector used as stack.
     *
     * @return java.util.Vector that contains the items in the stack.
     */
    public Vector<Object> getTokenList() {
        // Returns the live vector, not a copy. EvaluateFormula removes and inserts elements
        // through it.
        return m_tokens;
    }

    /**
     * Retrieves the count of items in the stack.
     *
     * @return Integer. Number of elements in the stack.
     */
    public int getCount() {
        return m_tokens.size();
    }
    /**
     * Stands for the vector used as stack.
     */
    private Vector<Object> m_tokens = new Vector<Object>();
}
