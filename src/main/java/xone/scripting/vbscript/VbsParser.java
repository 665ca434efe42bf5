/*
 * Turns VBScript source lines into a tree of executable items by recursive descent. Parse loads
 * the lines From..To through m_code, and each Parse* method reads tokens from m_lex through
 * GetNextToken, which moves to the next non-blank line at an end-of-line token and retypes the
 * token to 6 once the range is used up. ParseStmt and ParseKeyWord dispatch statements, while
 * ParseExpr flattens expressions onto a VbsExpression stack in postfix order, using the priorities
 * in m_opPrio. CreateMethodStruct and the InsertMethod helpers rewrite member chains so that each
 * member hangs off the item on its left, and Function and Sub definitions go into m_funcs instead
 * of being returned as statements. SetCode must come before Parse, and m_token, m_bPar and the
 * lexer's push-back state are shared by every method.
 */
package xone.scripting.vbscript;

import java.util.Hashtable;
import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class VbsParser {
  /**
   * Source lines. Parse and GetNextToken move its current line, and every built item records that
   * line's number and text.
   */
  protected VbsLineLoader m_code;
  protected VbsScript m_currentScript;
  /**
   * Last line GetNextToken may load. At an end-of-line token on or past it, the token becomes type
   * 6, which ends every statement loop.
   */
  protected int m_nMaxLine;
  /**
   * Text of the last error built by ParseError, kept after the exception is thrown.
   */
  protected String m_strError;
  protected XoneMessageHolder m_messages;
  protected VbsLexAnn m_lex;
  protected Vector<VbsVar> m_vars;
  /**
   * Priority of each binary operator token type. SetPrio fills it once and GetPrio reads it.
   */
  protected Hashtable<Integer, Integer> m_opPrio;
  /**
   * Function and Sub definitions by name. Neither Reset nor Parse clears it, so definitions from
   * earlier Parse calls on this parser are also handed to later scripts, and a redefinition
   * replaces the earlier entry.
   */
  protected Hashtable<String, ExecuteItem> m_funcs;
  protected VbsFScript m_host;
  /**
   * True when the last ParseExpr call to finish had parsed one parenthesized group and nothing
   * else. Nested calls overwrite it, so after ParseParamExpr it describes the whole parameter;
   * ParseFunctionSubAssign uses it to tell 'Foo (a)' from a bare parameter.
   */
  protected boolean m_bPar;
  /**
   * Current token. GetNextToken replaces it, except at the end of the range, where it changes this
   * token's type to 6 in place.
   */
  protected VbsToken m_token;
  
  /**
   * The message holder comes from Host, which is also set as owner of the built items. m_token
   * starts as the lexer's current token until Parse reads the first real one.
   */
  public VbsParser(VbsFScript Host) {
    this.m_messages = Host.getMessageHolder();
    this.m_lex = new VbsLexAnn();
    this.m_vars = new Vector<>();
    this.m_opPrio = new Hashtable<>();
    this.m_funcs = new Hashtable<>();
    this.m_host = Host;
    this.m_bPar = false;
    this.m_token = this.m_lex.GetCurrentToken();
    SetPrio();
  }
  
  // Maps operator token types to their precedence.
  private void SetPrio() {
    // The char literals are only integer keys: '1' is 49 and 'D' is 68, and the eighteen keys are
    // exactly the operator types ParseExpr accepts, 49 to 53 and 56 to 68. Higher numbers bind
    // tighter, so a type-57 operator (30) groups before a type-49 one (10). The size check turns a
    // second call into a no-op.
    if (this.m_opPrio.size() == 0) {
      this.m_opPrio.put(new Integer('<'), new Integer(1));
      this.m_opPrio.put(new Integer(59), new Integer(2));
      this.m_opPrio.put(new Integer('D'), new Integer(5));
      this.m_opPrio.put(new Integer('>'), new Integer(5));
      this.m_opPrio.put(new Integer('?'), new Integer(5));
      this.m_opPrio.put(new Integer('A'), new Integer(5));
      this.m_opPrio.put(new Integer('@'), new Integer(5));
      this.m_opPrio.put(new Integer('B'), new Integer(5));
      this.m_opPrio.put(new Integer('1'), new Integer(10));
      this.m_opPrio.put(new Integer('2'), new Integer(10));
      this.m_opPrio.put(new Integer(':'), new Integer(10));
      this.m_opPrio.put(new Integer('3'), new Integer(20));
      this.m_opPrio.put(new Integer('4'), new Integer(20));
      this.m_opPrio.put(new Integer('8'), new Integer(20));
      this.m_opPrio.put(new Integer('5'), new Integer(20));
      this.m_opPrio.put(new Integer('C'), new Integer(20));
      this.m_opPrio.put(new Integer('='), new Integer(25));
      this.m_opPrio.put(new Integer('9'), new Integer(30));
    } 
  }
  
  /**
   * Types outside the table get 255, above every listed priority, so an 'oPrio >= GetPrio' test
   * never ends an expression level for them.
   */
  public int GetPrio(int Operator) {
    return (!this.m_opPrio.containsKey(Integer.valueOf(Operator))) ? 255 : this.m_opPrio.get(Integer.valueOf(Operator)).intValue();
  }
  
  /**
   * Must be called before Parse or ResetTokens, which dereference m_code directly.
   */
  public void SetCode(VbsLineLoader Code) {
    this.m_code = Code;
  }
  
  /**
   * Clears only m_vars; m_funcs and the loader's current line are left as they are.
   */
  public void Reset() {
    this.m_vars.removeAllElements();
  }
  
  /**
   * Parses the range as a program, passing no Name.
   */
  public VbsScript Parse(String ModuleName, int From, int To) throws XoneScriptException {
    return Parse(ModuleName, From, To, null);
  }
  
  /**
   * Returns null and parses nothing when From is not below the line count. Name picks the script
   * kind: empty gives a VbsProgram for the module, the watch name gives a VbsWatchEvaluation, and
   * any other name a VbsDefFunc. Statements are parsed until the type-6 token, and the collected
   * definitions are attached only at the end, so definitions anywhere in the range are included.
   */
  public VbsScript Parse(String ModuleName, int From, int To, String Name) throws XoneScriptException {
    if (this.m_code.getLineCount() > From) {
      VbsScript t;
      if (StringUtils.IsEmptyString(Name)) {
        t = new VbsProgram(ModuleName, this.m_code.getCurrentLine());
      } else if (Name.equals(VbsWatchEvaluation.WATCH_NAME)) {
        t = new VbsWatchEvaluation(this.m_code.getCurrentLine());
      } else {
        t = new VbsDefFunc(Name, this.m_code.getCurrentLine());
      } 
      this.m_currentScript = t;
      this.m_nMaxLine = To;
      // The loader and the lexer must point at line From before the first token is read. That line
      // is balance-checked here because GetNextToken checks only the lines it moves to.
      this.m_code.setCurrentLine(From);
      this.m_lex.SetString(this.m_code.GetLine());
      CheckLine(this.m_code.GetLine());
      // The first token comes from line From itself: GetNextToken would take the lexer's initial
      // end-of-line token as the end of line From and skip it.
      this.m_token = this.m_lex.NextToken();
      while (this.m_token.getType() != 6)
        t.AddBody(ParseStmt()); 
      t.AddFunctions(this.m_funcs);
      return t;
    } 
    return null;
  }
  
  /**
   * Reloads the current line into the lexer and reads its first token, without the quote and
   * parenthesis check that Parse and GetNextToken apply.
   */
  public void ResetTokens() {
    this.m_lex.SetString(this.m_code.GetLine());
    this.m_token = this.m_lex.NextToken();
  }
  
  /**
   * Shows two lines on each side of the current one, marks the current line with '>' and '<', then
   * appends the lexer state. The text is kept in m_strError and thrown with the current line
   * number, so any parse error aborts the whole Parse call.
   */
  private void ParseError(String Message) throws XoneScriptException {
    int l = this.m_code.getCurrentLine();
    StringBuilder sb = new StringBuilder(Message);
    sb.append('\n').append('\t').append('\t').append(' ').append(this.m_messages.GetMessage("SYS_MSG_VBS_ERRINLINE", "in line:"));
    sb.append('\n').append('\n').append('\t').append('\t').append('\t').append(' ').append(' ').append(this.m_code.GetLine(l - 2));
    sb.append('\n').append('\t').append('\t').append('\t').append(' ').append(' ').append(this.m_code.GetLine(l - 1));
    sb.append('\n').append('\t').append('\t').append('\t').append('>').append(' ').append(this.m_code.GetLine(l)).append(" <");
    sb.append('\n').append('\t').append('\t').append('\t').append(' ').append(' ').append(this.m_code.GetLine(l + 1));
    sb.append('\n').append('\t').append('\t').append('\t').append(' ').append(' ').append(this.m_code.GetLine(l + 2));
    sb.append('\n').append('\t').append('\t').append(' ').append(this.m_messages.GetMessage("SYS_MSG_VBS_ERRTOKEN", "current token:")).append(this.m_lex.toString());
    this.m_strError = sb.toString();
    throw new XoneScriptException(this.m_strError, -1, this.m_code.getCurrentLine());
  }
  
  /**
   * Parses one statement starting at m_token and leaves m_token on what follows it. Null comes
   * back for an empty line (type 7, consumed), for type 6 (not consumed) and for Function and Sub
   * definitions. Each call also echoes the current line to standard output.
   */
  private ExecuteItem ParseStmt() throws XoneScriptException {
    ExecuteItem item = null;
    System.out.println("P:>> " + this.m_code.GetLine() + "\r\n");
    // A leading ':' token is skipped, so 'a = 1 : b = 2' parses as two statements: the first
    // expression ends at the ':'.
    if (this.m_token.getType() == 71 && this.m_token.getValue().equals(":"))
      GetNextToken(); 
    // Types 2 and 9 start a call, an assignment or a member chain. The long case list holds the
    // keyword types that ParseKeyWord handles.
    switch (this.m_token.getType()) {
      case 6:
        break;
      case 2:
      case 9:
        item = ParseFunctionSubAssign();
        break;
      case 7:
        GetNextToken();
        break;
      case 14:
      case 16:
      case 19:
      case 22:
      case 23:
      case 24:
      case 26:
      case 28:
      case 29:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
        item = ParseKeyWord();
        break;
      default:
        ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_IDENTIFIEREXPECTED", "Expected identifier."));
        break;
    } 
    return item;
  }
  
  /**
   * Parses a statement led by an identifier. Parameters are gathered with ParseParamExpr until
   * type 68, an end of line or a '.'; the shape then decides the result. 'x = 1' gives a VbsAssign
   * on VbsVar x, 'a(1) = 2' gives an assignment whose left stack holds 1 then a's function item,
   * and 'Foo (a)' gives a one-parameter VbsFunctionSub. 'Foo (a, b)' is rejected: the comma inside
   * the group sets hasP, and c is 1 at the final check.
   */
  public ExecuteItem ParseFunctionSubAssign() throws XoneScriptException {
    // p counts parentheses opened at parameter starts and not yet closed; c counts the commas
    // between parameters.
    int p = 0;
    int c = 0;
    ExecuteItem ret = null;
    // hasP ends up meaning that parentheses are allowed here and is recomputed below. hasFirstP
    // records that the first parameter was one whole parenthesized group.
    boolean hasP = false, hasFirstP = false;
    ExpressionItem lvalue;
    String name;
    Vector<ExpressionItem> Params = new Vector<>();
    // A statement opening with '(' calls the default method, and the '(' stays current for the
    // parameter loop.
    if (this.m_token.getType() == 71 && this.m_token.equals("(")) {
      name = StringUtils.XONE_METHOD_DEFAULT;
    } else {
      name = this.m_token.getValue();
      GetNextToken();
    } 
    while (this.m_token.getType() != 68 && this.m_token.getType() != 7 && (this.m_token.getType() != 71 || !this.m_token.equals("."))) {
      ExpressionItem auxParam;
      if (this.m_token.getType() == 71 && this.m_token.equals("("))
        p++; 
      auxParam = ParseParamExpr();
      if (Params.size() == 0 && this.m_bPar)
        hasFirstP = true; 
      // ParseExpr sets type 69 when a '(' group ends on something other than ')'. On a ',' that
      // means a comma inside the group, as in 'Foo (a, b)', so hasP is set. Any other type-69
      // token is an error.
      if (this.m_token.getType() != 69) {
        if (this.m_bPar)
          p--; 
      } else if (this.m_token.equals(",")) {
        hasP = true;
      } else {
        ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_01", "',' or ')' expected"));
      } 
      // A ')' left after the parameter closes a group that was opened at its start; it is consumed
      // only while p is positive.
      if (this.m_token.getType() == 71 && this.m_token.equals(")") && p > 0) {
        p--;
        GetNextToken();
      } 
      if (auxParam != null)
        Params.addElement(auxParam); 
      // A comma of type 71 or 69 moves on to the next parameter; a '(' after a parameter ends the
      // loop.
      if ((this.m_token.getType() == 71 || this.m_token.getType() == 69) && this.m_token.equals(",")) {
        c++;
        GetNextToken();
        continue;
      } 
      if ((this.m_token.getType() == 71 || this.m_token.getType() == 69) && this.m_token.equals("("))
        break; 
    } 
    // With parameters, the statement is a VbsFunctionSub and its function item is the possible
    // assignment target. Without parameters, the name is a VbsVar, plus a zero-parameter
    // VbsFunctionSub when the line ends here.
    if (Params.size() > 0) {
      VbsFunctionSub fs = new VbsFunctionSub(name, Params.size(), this.m_code.getCurrentLine());
      ret = fs;
      ret.setLine(this.m_code.GetLine(ret.getCodeLine()));
      lvalue = fs.GetFunction();
      lvalue.setLine(this.m_code.GetLine(lvalue.getCodeLine()));
    } else {
      if (this.m_token.getType() == 7) {
        ret = new VbsFunctionSub(name, 0, this.m_code.getCurrentLine());
        ret.setLine(this.m_code.GetLine(ret.getCodeLine()));
      } 
      lvalue = new VbsVar(name, this.m_code.getCurrentLine());
      lvalue.setLine(this.m_code.GetLine(lvalue.getCodeLine()));
    } 
    // Worked through: 'Foo (a)' has one parameter with hasFirstP, so hasP becomes true; 'x = 1'
    // qualifies because lvalue is a VbsVar.
    if (hasP || (Params.size() == 1 && hasFirstP) || (hasFirstP && c == 0) || lvalue instanceof VbsVar) {
      hasP = true;
    } else {
      hasP = false;
    } 
    // Both clauses hold together only when the token is not of type 71, since one value cannot be
    // both '.' and '('. Any type-71 token, such as the '.' of a member chain, takes the else
    // branch.
    if ((this.m_token.getType() != 71 || this.m_token.equals(".")) && (this.m_token.getType() != 71 || this.m_token.equals("("))) {
      if (this.m_token.getType() == 68) {
        if (hasP) {
          VbsAssign assign = new VbsAssign(this.m_code.getCurrentLine());
          assign.setLine(this.m_code.GetLine(assign.getCodeLine()));
          // With parameters, the left side is a postfix stack: the parameters in order, then the
          // function item. So 'a(1, 2) = v' stores 1, 2, then a's function item.
          if (Params.size() != 0) {
            VbsExpression expr = new VbsExpression(assign.getCodeLine());
            for (int i = 0; i < Params.size(); i++) {
              ExpressionItem item = Params.elementAt(i);
              expr.push(item);
            } 
            expr.push(lvalue);
            assign.SetLExp(expr);
          } else {
            assign.SetLExp(lvalue);
          } 
          GetNextToken();
          // The right side is parsed at priority 0, where another type-68 token is an ordinary
          // priority-5 operator. So in 'x = a = b', x receives the result of 'a = b'.
          assign.SetRExp(ParseExpr());
          ret = assign;
          hasP = false;
        } else {
          ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_02", "'(' expected"));
        } 
      } else {
        if (Params.size() > 0 && ret instanceof VbsFunctionSub)
          ((VbsFunctionSub)ret).CopyExpParams(Params); 
        // hasP survives only when top-level commas were used and the first parameter was not a
        // whole group. The check below then raises the parenthesis error.
        if (hasP && !hasFirstP && c != 0) {
          hasP = true;
        } else {
          hasP = false;
        } 
      } 
    } else {
      // Inside a member chain the parameters already read belong to the leftmost item. They are
      // moved onto the function, the assignment's left stack (inserted in order at its bottom), or the
      // array method.
      if (hasP) {
        // A '.' is stepped over here. A '(' stays current, and CreateMethodStruct reads it as a
        // default-member call.
        if (this.m_token.getType() == 71 && this.m_token.equals("."))
          GetNextToken(); 
        ret = CreateMethodStruct(lvalue);
        if (Params.size() > 0)
          if (ret instanceof VbsFunctionSubMethod) {
            if (lvalue instanceof VbsFunction) {
              VbsFunction lfn = (VbsFunction)lvalue;
              lfn.CopyExpParams(Params);
            } 
          } else if (ret instanceof VbsAssign) {
            VbsAssign asgn = (VbsAssign)ret;
            if (asgn.getLeftExpression() instanceof VbsExpression) {
              VbsExpression texpr = (VbsExpression)asgn.getLeftExpression();
              for (int i = 0; i < Params.size(); i++) {
                ExpressionItem ei = Params.elementAt(i);
                texpr.GetStack().insertElementAt(ei, i);
              } 
            } else if (asgn.getLeftExpression() instanceof VbsMethodExp && lvalue instanceof VbsArrayFunctionMethod) {
              VbsArrayFunctionMethod afm = (VbsArrayFunctionMethod)lvalue;
              for (int i = 0; i < Params.size(); i++) {
                ExpressionItem itemTemp = Params.elementAt(i);
                afm.Add(itemTemp);
              } 
            } 
          }  
        hasP = false;
      } else {
        ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_02", "'(' expected."));
      } 
    } 
    if (hasP)
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_03", "Cannot use parenthesis to separate sentence parameters.")); 
    ret.setOwner(this.m_host);
    return ret;
  }
  
  /**
   * Top-level expression at priority 0 on a fresh stack. A single item is returned unwrapped and
   * an empty stack gives null; null is also returned, without reading anything, when the line has
   * already ended.
   */
  private ExpressionItem ParseExpr() throws XoneScriptException {
    ExpressionItem item = null;
    if (this.m_token.getType() != 7) {
      VbsExpression exp = new VbsExpression(this.m_code.getCurrentLine());
      exp.setLine(this.m_code.GetLine(exp.getCodeLine()));
      ParseExpr(0, exp, false);
      switch (exp.GetStack().size()) {
        case 0:
          break;
        case 1:
          item = exp.GetStack().pop();
          break;
        default:
          item = exp;
          break;
      } 
    } 
    return item;
  }
  
  /**
   * Builds a statement on member Host from the tokens after a '.' or at a '('.
   * ParseFunctionSubAssign parses the rest of the chain recursively, and its leftmost item is then
   * rewritten to hang off Host. In 'obj.a.b = 1', the inner level makes b a member on a, and the
   * outer level reaches a through b's object and makes it a member on obj.
   */
  private ExecuteItem CreateMethodStruct(ExpressionItem Host) throws XoneScriptException {
    boolean Default;
    if (this.m_token.getType() == 71 && this.m_token.equals("(")) {
      Default = true; 
    } else {
      Default = false;
    } 
    ExecuteItem ret = null;
    // A member name may be lexed as a keyword. Transform gets the chance to turn it into an
    // identifier (type 2) before the error is raised.
    boolean bCorrect = (this.m_token.getType() == 2 || this.m_token.getType() == 9 || Default);
    if (!bCorrect) {
      this.m_token.Transform();
      if (this.m_token.getType() == 2) {
        bCorrect = true;
      } else {
        bCorrect = false;
      } 
    } 
    if (bCorrect) {
      ret = ParseFunctionSubAssign();
      if (ret instanceof VbsMethod) {
        VbsMethod mt = (VbsMethod)ret;
        InsertMethod(mt, Host, Default);
      } else if (ret instanceof VbsFunctionSub) {
        VbsFunctionSub fs = (VbsFunctionSub)ret;
        VbsMethod mt = null;
        // A plain call becomes a method call on Host with the same name and parameter count. Its
        // parameters are copied over first, and only then is the VbsFunctionSub's list emptied.
        if (!Default) {
          mt = new VbsMethod(fs.GetName(), fs.GetParamsCount(), Host, this.m_code.getCurrentLine());
        } else {
          mt = new VbsMethodDefault(fs.GetName(), fs.GetParamsCount(), Host, this.m_code.getCurrentLine());
        } 
        mt.CopyExpParams(fs.GetExpParams());
        ret = mt;
        fs.GetExpParams().removeAllElements();
        ret.setLine(this.m_code.GetLine(ret.getCodeLine()));
      } else if (ret instanceof VbsAssign) {
        VbsAssign asgn = (VbsAssign)ret;
        InsertMethod(asgn, Host, Default);
      } 
    } else {
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_04", "Method identifier expected."));
    } 
    ret.setOwner(this.m_host);
    return ret;
  }
  
  /**
   * Parses a member chain inside an expression, pushing each member after its arguments so that
   * Expression stays postfix. Each member's host is the item on its left: for 'a.b.c' the stack
   * gets VbsVar a, then member b on a, then member c on b. Returns the first member; the later
   * ones are reached through the stack.
   */
  private VbsMethodExp CreateMethodExpStruct(ExpressionItem Host, VbsExpression Expression) throws XoneScriptException {
    VbsMethodExp aux = null;
    // A '(' right after a member is a default-member call, using the arguments ParseCallFunc
    // pushes.
    if (this.m_token.getType() == 71 && this.m_token.equals("(")) {
      VbsArrayFunctionMethod f = ParseCallFunc("", Expression);
      aux = new VbsMethodExpDefault(f, Host);
      aux.setLine(this.m_code.GetLine(aux.getCodeLine()));
    } else {
      boolean bCorrect = (this.m_token.getType() == 2 || this.m_token.getType() == 9);
      if (!bCorrect)
        this.m_token.Transform(); 
      // Type 2 is a member without arguments; type 9 reads its argument list before the member is
      // built.
      if (this.m_token.getType() == 2) {
        aux = new VbsMethodExp(this.m_token.getValue(), 0, Host, this.m_code.getCurrentLine());
        aux.setLine(this.m_code.GetLine(aux.getCodeLine()));
        GetNextToken();
      } else if (this.m_token.getType() == 9) {
        String name = this.m_token.getValue();
        GetNextToken();
        VbsArrayFunctionMethod f = ParseCallFunc(name, Expression);
        aux = new VbsMethodExp(f, Host);
        aux.setLine(this.m_code.GetLine(aux.getCodeLine()));
      } else {
        ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_05", "Object member expected."));
      } 
    } 
    Expression.push(aux);
    // Another '.' or an immediate '(' continues the chain, with aux as the next host.
    if ((this.m_token.getType() == 71 && this.m_token.equals(".")) || (this.m_token.getType() == 71 && this.m_token
      .equals("("))) {
      if (this.m_token.getType() == 71 && this.m_token.equals("."))
        GetNextToken();  
      CreateMethodExpStruct(aux, Expression);
    } 
    return aux;
  }
  
  /**
   * Parses '(' arguments ')' onto the shared Expression stack. It returns, without pushing it, a
   * VbsFunction whose count is the number of arguments that pushed something. 'f(a, g(b))' pushes
   * a, b and g and counts 2; 'f()' counts 0 because the empty argument adds nothing.
   */
  private VbsArrayFunctionMethod ParseCallFunc(String Name, VbsExpression Expression) throws XoneScriptException {
    if (this.m_token.getType() == 71 && this.m_token.equals("(")) {
      GetNextToken();
    } else {
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_02", "'(' expected"));
    } 
    int nCount = 0;
    // Each pass parses one argument at priority 0: a ',' continues, a ')' ends the list, and
    // anything else is an error. The loop also stops at an end of line or type 6, and the ')'
    // check below then reports it.
    do {
      int nParamsBefore = Expression.GetStack().size();
      ParseExpr(0, Expression, false);
      int nParamsAfter = Expression.GetStack().size();
      if (nParamsAfter > nParamsBefore)
        nCount++; 
      if (this.m_token.getType() == 71 && this.m_token.equals(",")) {
        GetNextToken();
        continue;
      } 
      if (this.m_token.getType() == 71 && this.m_token.equals(")"))
        break; 
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_01", "',' or ')' expected"));
    } while (this.m_token.getType() != 7 && this.m_token.getType() != 6);
    VbsFunction f = new VbsFunction(Name, nCount, this.m_code.getCurrentLine());
    f.setLine(this.m_code.GetLine(f.getCodeLine()));
    if (this.m_token.getType() == 71 && this.m_token.equals(")")) {
      GetNextToken();
    } else {
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_02", "'(' expected."));
    } 
    return f;
  }
  
  /**
   * Parses one statement parameter at priority -2, below every operator priority, so every binary
   * operator is taken except type 68, which is left for the assignment. The result is unwrapped as
   * in ParseExpr().
   */
  private ExpressionItem ParseParamExpr() throws XoneScriptException {
    ExpressionItem item = null;
    if (this.m_token.getType() != 7) {
      VbsExpression exp = new VbsExpression(this.m_code.getCurrentLine());
      exp.setLine(this.m_code.GetLine(exp.getCodeLine()));
      ParseExpr(-2, exp, false);
      switch (exp.GetStack().size()) {
        case 0:
          break;
        case 1:
          item = exp.GetStack().pop();
          break;
        default:
          item = exp;
          break;
      } 
    } 
    return item;
  }
  
  private ExpressionItem ParseExpr(int oPrio, VbsExpression Expression, boolean ReturnExpected) throws XoneScriptException {
    return ParseExpr(oPrio, Expression, ReturnExpected, -1);
  }
  
  /**
   * Precedence climbing onto Expression. Operands are pushed, and a binary operator of priority P
   * is pushed after a recursive call at P has pushed its right operand. With type 49 at 10 and
   * type 51 at 20, 'x op49 y op51 z' leaves x y z op51 op49. Depth stays -1 except in those
   * operand calls, which pass 1 so that CheckDepth can end them right after the operand. The
   * callers shown read the stack, not the return value.
   */
  private ExpressionItem ParseExpr(int oPrio, VbsExpression Expression, boolean ReturnExpected, int Depth) throws XoneScriptException {
    int countExpInitial = Expression.GetStack().size();
    int iniP = -1, finP = -1;
    boolean end = false;
    // prevOp is true while an operand is expected. An operand sets it false, and a second operand
    // in a row raises the 'Operator expected' error.
    boolean prevOp = true;
    DepthData dd = new DepthData();
    // -1 starts as if an operand had just been read, at priority 0.
    if (oPrio == -1) {
      prevOp = false;
      oPrio = 0;
    } 
    while (!end) {
      switch (this.m_token.getType()) {
        case 1:
        case 2:
        case 4:
        case 5:
        case 8:
        case 9:
        case 11:
        case 12:
        case 13:
          {
            if (!prevOp) {
              ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_07", "Operator expected."));
              break;
            } 
            VbsArrayFunctionMethod f;
            switch (this.m_token.getType()) {
              case 1:
                Expression.push(new VbsVariant(this.m_code.getCurrentLine()));
                break;
              case 2:
                {
                  // The following token is read and pushed back as a look-ahead. A '(' makes the
                  // name a call whose arguments come before it on the stack; otherwise the name is
                  // a VbsVar.
                  String v = this.m_token.getValue();
                  GetNextToken();
                  this.m_lex.PushBack();
                  if (this.m_token.getType() == 71 && this.m_token.equals("(")) {
                    GetNextToken();
                    f = ParseCallFunc(v, Expression);
                    Expression.push(f);
                    if (this.m_token.getType() == 71 && this.m_token.equals(".")) {
                      GetNextToken();
                      CreateMethodExpStruct(f, Expression);
                    } 
                    prevOp = false;
                    continue;
                  } 
                  VbsVar var = new VbsVar(v, this.m_code.getCurrentLine());
                  var.setLine(this.m_code.GetLine(var.getCodeLine()));
                  Expression.push(var);
                  // The token after the name was pushed back, so the first read takes it again and
                  // the second moves past the '.' to the member. The final push-back stops the
                  // loop's own GetNextToken from skipping the token after the chain.
                  if (this.m_token.getType() == 71 && this.m_token.equals(".")) {
                    GetNextToken();
                    GetNextToken();
                    CreateMethodExpStruct(var, Expression);
                    this.m_lex.PushBack();
                  } 
                  break;
                }
              case 4:
                Expression.push(new VbsVariant(NumberUtils.SafeToIntObj(this.m_token.getValue()), this.m_code.getCurrentLine()));
                break;
              case 5:
                Expression.push(new VbsVariant(NumberUtils.SafeToDoubleObj(this.m_token.getValue()), this.m_code.getCurrentLine()));
                break;
              case 8:
                Expression.push(new VbsVariant(this.m_token.getValue(), this.m_code.getCurrentLine()));
                break;
              case 9:
                {
                  // Type 9 is read as a call at once, together with any '.' or '(' chain after it.
                  // CheckDepth runs with m_next false because ParseCallFunc has already moved past
                  // the ')'.
                  String v = this.m_token.getValue();
                  GetNextToken();
                  f = ParseCallFunc(v, Expression);
                  Expression.push(f);
                  if ((this.m_token.getType() == 71 && this.m_token.equals(".")) || (this.m_token
                    .getType() == 71 && this.m_token.equals("("))) {
                    if (this.m_token.getType() == 71 && this.m_token.equals("."))
                      GetNextToken(); 
                    CreateMethodExpStruct(f, Expression);
                  } 
                  prevOp = false;
                  dd.m_depth = Depth;
                  dd.m_next = false;
                  dd.m_prio = oPrio;
                  end = CheckDepth(dd);
                  Depth = dd.m_depth;
                  continue;
                }
              case 12:
                Expression.push(new VbsVariant(new Boolean(true), this.m_code.getCurrentLine()));
                break;
              case 13:
                Expression.push(new VbsVariant(new Boolean(false), this.m_code.getCurrentLine()));
                break;
              default:
                break;
            } 
            dd.m_depth = Depth;
            dd.m_next = true;
            dd.m_prio = oPrio;
            end = CheckDepth(dd);
            Depth = dd.m_depth;
            prevOp = false;
            break;
          }
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 56:
        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case 68:
          // Where an operand is expected, only types 50 and 67 are accepted, as the one-argument
          // '-+' and 'not' functions. Their operand is parsed at priority 20, so 'op50 x op57 y'
          // applies '-+' to the whole type-57 result (30 is above 20). Before a type-49 operator
          // (10), only x is taken.
          if (prevOp) {
            VbsFunction fn;
            switch (this.m_token.getType()) {
              case 50:
                GetNextToken();
                ParseExpr(20, Expression, false);
                fn = new VbsFunction("-+", 1, this.m_code.getCurrentLine());
                Expression.push(fn);
                fn.setLine(this.m_code.GetLine(fn.getCodeLine()));
                break;
              case 67:
                GetNextToken();
                ParseExpr(20, Expression, false);
                fn = new VbsFunction("not", 1, this.m_code.getCurrentLine());
                Expression.push(fn);
                fn.setLine(this.m_code.GetLine(fn.getCodeLine()));
                break;
              default:
                ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_08", "Function expected."));
                break;
            } 
          } else {
            // A binary operator ends this level when its priority is not above oPrio, as in
            // CheckDepth, so equal priorities group from the left. At oPrio -2
            // (statement parameters) the type-68 token also ends it, so it is left for
            // ParseFunctionSubAssign to treat as an assignment instead of a comparison.
            if (oPrio >= GetPrio(this.m_token.getType()) || (oPrio == -2 && this.m_token
              .getType() == 68)) {
              end = true;
              break;
            } 
            VbsFunction aux = new VbsFunction(this.m_token.getValue(), 2, this.m_code.getCurrentLine());
            aux.setLine(this.m_code.GetLine(aux.getCodeLine()));
            int typeAux = this.m_token.getType();
            GetNextToken();
            int prio = GetPrio(typeAux);
            ParseExpr(prio, Expression, false, 1);
            Expression.push(aux);
          } 
          prevOp = false;
          continue;
        case 71:
          // A '(' group is parsed at priority 0, with iniP and finP recording the stack size at
          // its start and after its ')'. A second '(' right after the ')' ends this level. Without
          // the ')', the level ends and the token is retyped to 69, which ParseFunctionSubAssign
          // reads as a comma inside the group.
          if (this.m_token.getType() == 71 && this.m_token.equals("(")) {
            iniP = Expression.GetStack().size();
            GetNextToken();
            ParseExpr(0, Expression, false);
            if (this.m_token.getType() == 71 && this.m_token.equals(")")) {
              finP = Expression.GetStack().size();
              GetNextToken();
              if (this.m_token.getType() == 71 && this.m_token.equals("("))
                end = true; 
            } else {
              end = true;
              this.m_token.setType(69);
            } 
            prevOp = false;
            continue;
          } 
          // Any other type-71 token, such as ',', ')' or '.', ends this level without being
          // consumed.
          end = true;
          break;
        default:
          end = true;
          break;
      } 
      // The line end is never stepped over here, so an expression cannot run on into the next
      // line.
      if (!end && this.m_token.getType() != 7)
        GetNextToken(); 
    } 
    // For 'Foo (a)', the group starts at stack size 0 and nothing follows its ')', so m_bPar
    // becomes true. In '(a) op49 b', more items follow, so it is false.
    if (iniP == 0 && finP == Expression.GetStack().size()) {
      this.m_bPar = true;
    } else {
      this.m_bPar = false;
    } 
    VbsExpression expression;
    // If nothing was pushed, Expression itself is returned. Otherwise the result is null, or a new
    // empty VbsExpression when ReturnExpected is set.
    if (countExpInitial != Expression.GetStack().size()) {
      if (!ReturnExpected) {
        expression = null;
      } else {
        expression = new VbsExpression(this.m_code.getCurrentLine());
        expression.setLine(this.m_code.GetLine(expression.getCodeLine()));
      } 
    } else {
      expression = Expression;
    } 
    return expression;
  }
  
  /**
   * Decides whether an operand ends the current operand-level call. Depth -1 never ends it. At
   * depth 0 or 1, the call ends when the next token is not an operator or its priority is not
   * above m_prio; m_depth is then decremented, and with m_next the token after the operand is
   * consumed too. Data carries the depth, priority and m_next in and the new depth out.
   */
  boolean CheckDepth(DepthData Data) throws XoneScriptException {
    boolean result = false;
    if (Data.m_depth >= 0) {
      // A caller that has not moved past its operand gets the token after it to test, read ahead
      // and pushed back.
      if (Data.m_next && !this.m_lex.IsPushBack()) {
        GetNextToken();
        this.m_lex.PushBack();
      }
      boolean bOper = false;
      switch (this.m_token.getType()) {
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 56:
        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case 68:
          bOper = true;
          break;
      } 
      if (Data.m_depth - 1 <= 0 && (!bOper || Data.m_prio >= GetPrio(this.m_token.getType()))) {
        Data.m_depth--;
        if (Data.m_next)
          GetNextToken(); 
        result = true;
      } 
    } 
    return result;
  }
  
  /**
   * Keyword dispatch; each branch returns its statement. Types 22 and 43 store Function and Sub
   * definitions in m_funcs and yield null. Types 33, 35 and 37 consume the keyword and give a
   * VbsExit without reading further. Types 34 and 42 both go to ParseReturn.
   */
  private ExecuteItem ParseKeyWord() throws XoneScriptException {
    VbsExit exit;
    switch (this.m_token.getType()) {
      case 22:
        ParseFunctionDef();
        break;
      case 29:
        return ParseFor();
      case 28:
        return ParseDo();
      case 14:
        return ParseIf();
      case 24:
        return ParseWhile();
      case 26:
        return ParseDoUW();
      case 34:
        return ParseReturn();
      case 42:
        return ParseReturn();
      case 35:
        GetNextToken();
        exit = new VbsExit(this.m_code.getCurrentLine());
        exit.setLine(this.m_code.GetLine(exit.getCodeLine()));
        return exit;
      case 37:
        GetNextToken();
        exit = new VbsExit(this.m_code.getCurrentLine());
        exit.setLine(this.m_code.GetLine(exit.getCodeLine()));
        return exit;
      case 16:
        return ParseSelectCase();
      case 33:
        GetNextToken();
        exit = new VbsExit(this.m_code.getCurrentLine());
        exit.setLine(this.m_code.GetLine(exit.getCodeLine()));
        return exit;
      case 41:
        return ParseSet();
      case 43:
        ParseSubDef();
        break;
      case 40:
        return ParseVarDef();
      case 45:
        return ParseErrorControl();
      default:
        ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_09", "Incorrect use of reserved word."));
        break;
    } 
    return null;
  }
  
  /**
   * A second type-34 token right after the keyword gives a return without a value; anything else
   * is parsed as the returned expression.
   */
  private ExecuteItem ParseReturn() throws XoneScriptException {
    GetNextToken();
    VbsReturn ret;
    if (this.m_token.getType() == 34) {
      ret = new VbsReturn(null, this.m_code.getCurrentLine());
    } else {
      ret = new VbsReturn(ParseExpr(), this.m_code.getCurrentLine());
    } 
    ret.setLine(this.m_code.GetLine(ret.getCodeLine()));
    return ret;
  }
  
  /**
   * Set must name a variable and parse as an assignment. The VbsSet is built from that assignment,
   * and only afterwards are the assignment's two sides set to null.
   */
  private ExecuteItem ParseSet() throws XoneScriptException {
    GetNextToken();
    if (this.m_token.getType() != 2 && this.m_token.getType() != 9)
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_10", "Variable expected.")); 
    ExecuteItem aux = ParseFunctionSubAssign();
    if (!(aux instanceof VbsAssign))
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_11", "Assignment expected.")); 
    VbsAssign asg = (VbsAssign)aux;
    VbsSet ret = new VbsSet(asg, this.m_code.getCurrentLine());
    ret.setLine(this.m_code.GetLine(ret.getCodeLine()));
    asg.SetLExp(null);
    asg.SetRExp(null);
    ret.setOwner(this.m_host);
    return ret;
  }
  
  /**
   * Parses the tested expression, then the clauses up to type 18. A type-17 clause lists values
   * separated by commas, all mapped to the same block, so 'Case 1, 2' gives two entries for one
   * block. list keeps the values of every clause, so a value repeated anywhere raises 'Case
   * multiply defined', as far as the items' equals tells. Type 17 followed by type 20 is the
   * default block and ends the clauses.
   */
  private ExecuteItem ParseSelectCase() throws XoneScriptException {
    VbsSelectCase sc = new VbsSelectCase(this.m_code.getCurrentLine());
    sc.setLine(this.m_code.GetLine(sc.getCodeLine()));
    GetNextToken();
    sc.setCaseExp(ParseExpr());
    // Steps over the end of line after the tested expression.
    GetNextToken();
    Vector<ExpressionItem> list = new Vector<>();
    Vector<ExpressionItem> listCase = new Vector<>();
    while (this.m_token.getType() != 18 && this.m_token.getType() != 6) {
      listCase.removeAllElements();
      VbsBlock b = new VbsBlock(this.m_code.getCurrentLine());
      b.setLine(this.m_code.GetLine(b.getCodeLine()));
      if (this.m_token.getType() == 17) {
        GetNextToken();
        if (this.m_token.getType() == 20) {
          GetNextToken();
          while (this.m_token.getType() != 18 && this.m_token.getType() != 6)
            b.Add(ParseStmt()); 
          b.setOwner(this.m_host);
          sc.setDefaultCase(b);
          break;
        } 
        // The token after type 17 was not type 20. It is pushed back so that the do-loop's first
        // GetNextToken returns to it.
        this.m_lex.PushBack();
        do {
          GetNextToken();
          ExpressionItem aux = ParseExpr();
          if (!list.contains(aux)) {
            listCase.addElement(aux);
            list.addElement(aux);
          } else {
            ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_12", "Case multiply defined."));
          } 
        } while (this.m_token.getType() == 71 && this.m_token.equals(","));
      } 
      // Statements are read until the next clause, the end token or type 6. Statements before the
      // first clause land in a block that no value refers to.
      while (this.m_token.getType() != 18 && this.m_token.getType() != 6 && this.m_token
        .getType() != 17)
        b.Add(ParseStmt()); 
      b.setOwner(this.m_host);
      for (int i = 0; i < listCase.size(); i++) {
        ExpressionItem current = listCase.elementAt(i);
        sc.AddCase(current, b);
      } 
    } 
    if (this.m_token.getType() != 18)
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_13", "'End Select' expected.")); 
    // Two reads step past the type-18 token and the token after it.
    GetNextToken();
    GetNextToken();
    sc.setOwner(this.m_host);
    return sc;
  }
  
  /**
   * Parses 'Sub name(params)' into a VbsDefFunc that shares the current script's function table.
   * The parentheses are required even when empty. Parameter names must be type 2, and as the loop
   * is written the commas between them are optional. Two reads after the ')' step past it and the
   * next token, and the body runs until type 44.
   */
  private void ParseSubDef() throws XoneScriptException {
    VbsDefFunc fDef = new VbsDefFunc(this.m_host.getModuleName(), this.m_code.getCurrentLine());
    fDef.setLine(this.m_code.GetLine(fDef.getCodeLine()));
    GetNextToken();
    if (this.m_token.getType() != 9 && this.m_token.getType() != 2)
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_14", "Function identifier expected.")); 
    String fName = this.m_token.getValue();
    fDef.setName(fName);
    fDef.SetFunctions(this.m_currentScript.getFunctions());
    GetNextToken();
    if (StringUtils.IsEmptyString(this.m_token.getValue()) || !this.m_token.equals("("))
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_02", "'(' expected.")); 
    GetNextToken();
    while (StringUtils.IsEmptyString(this.m_token.getValue()) || !this.m_token.equals(")")) {
      if (this.m_token.getType() != 2)
        ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_15", "Function parameter name expected.")); 
      String name = this.m_token.getValue();
      fDef.AddVar(name, this.m_code.getCurrentLine());
      GetNextToken();
      if (this.m_token.getType() == 71 && this.m_token.equals(","))
        GetNextToken(); 
    } 
    GetNextToken();
    GetNextToken();
    // A type-22 token inside the body raises the nested-function error, and so does reaching type
    // 6 before type 44 (End Sub).
    while (this.m_token.getType() != 44 && this.m_token.getType() != 6) {
      fDef.AddBody(ParseStmt());
      if (this.m_token.getType() == 22)
        ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_16", "Nested functions are not allowed.")); 
    } 
    if (this.m_token.getType() == 6)
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_17", "'End Function' expected")); 
    GetNextToken();
    fDef.setOwner(this.m_host);
    this.m_funcs.put(fName, fDef);
  }
  
  /**
   * Works like ParseSubDef, except that the parentheses may be left out when the name ends the
   * line, and the body ends at type 23. A name defined twice keeps the later definition.
   */
  private void ParseFunctionDef() throws XoneScriptException {
    VbsDefFunc fDef = new VbsDefFunc(this.m_host.getModuleName(), this.m_code.getCurrentLine());
    GetNextToken();
    if (this.m_token.getType() != 9 && this.m_token.getType() != 2)
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_14", "Function identifier expected.")); 
    String fName = this.m_token.getValue();
    fDef.setName(fName);
    fDef.SetFunctions(this.m_currentScript.getFunctions());
    GetNextToken();
    boolean bNoParams = false;
    // Without '(' only an end of line is allowed. The body then starts at that type-7 token, which
    // ParseStmt consumes as an empty statement.
    if (StringUtils.IsEmptyString(this.m_token.getValue()) || !this.m_token.getValue().equals("(")) {
      if (this.m_token.getType() == 7) {
        bNoParams = true;
      } else {
        ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_02", "'(' expected."));
      } 
    } 
    if (!bNoParams) {
      GetNextToken();
      while (StringUtils.IsEmptyString(this.m_token.getValue()) || !this.m_token.getValue().equals(")")) {
        if (this.m_token.getType() != 2)
          ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_15", "Function parameter name expected.")); 
        String name = this.m_token.getValue();
        fDef.AddVar(name, this.m_code.getCurrentLine());
        GetNextToken();
        if (this.m_token.getType() == 71 && this.m_token.getValue().equals(","))
          GetNextToken(); 
      } 
      GetNextToken();
      GetNextToken();
    } 
    while (this.m_token.getType() != 23 && this.m_token.getType() != 6) {
      fDef.AddBody(ParseStmt());
      if (this.m_token.getType() == 22)
        ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_16", "Nested functions are not allowed.")); 
    } 
    if (this.m_token.getType() == 6)
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_17", "'End Function' expected")); 
    GetNextToken();
    fDef.setOwner(this.m_host);
    this.m_funcs.put(fName, fDef);
  }
  
  /**
   * Parses 'For v = a To b [Step s]', the body, and the type-32 token that closes it. Each bound
   * is a ParseExpr call, which stops at the keyword token after it. Only an end of line may follow
   * type 32, so nothing else can be written after it on that line.
   */
  private ExecuteItem ParseFor() throws XoneScriptException {
    VbsFor fr = new VbsFor(this.m_code.getCurrentLine());
    fr.setLine(this.m_code.GetLine(fr.getCodeLine()));
    GetNextToken();
    if (this.m_token.getType() != 2)
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_18", "Reserved word 'For' must be followed by a variable name.")); 
    VbsVar var = new VbsVar(this.m_token.getValue(), this.m_code.getCurrentLine());
    fr.SetVar(var);
    var.setLine(this.m_code.GetLine(var.getCodeLine()));
    GetNextToken();
    if (this.m_token.getType() != 68)
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_19", "'=' expected.")); 
    GetNextToken();
    fr.SetIni(ParseExpr());
    if (this.m_token.getType() != 31)
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_20", "Expected 'to'")); 
    GetNextToken();
    fr.SetFin(ParseExpr());
    if (this.m_token.getType() == 38) {
      GetNextToken();
      fr.SetStep(ParseExpr());
    } 
    if (this.m_token.getType() != 7)
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_21", "End of line expected.")); 
    while (this.m_token.getType() != 32 && this.m_token.getType() != 6)
      fr.AddBody(ParseStmt()); 
    if (this.m_token.getType() == 32) {
      GetNextToken();
      if (this.m_token.getType() != 7)
        ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_21", "End of line expected.")); 
    } else {
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_22", "Expected 'next'"));
    } 
    fr.setOwner(this.m_host);
    return fr;
  }
  
  /**
   * Parses 'Do ... Loop While|Until cond'. The body is gathered into a block until type 30, and
   * the text of that token decides the form: 'until', in any letter case, wraps the condition as
   * the postfix pair cond, not, so one loop class serves both forms.
   */
  private ExecuteItem ParseDo() throws XoneScriptException {
    VbsBlock b = new VbsBlock(this.m_code.getCurrentLine());
    b.setLine(this.m_code.GetLine(b.getCodeLine()));
    VbsDoLoopWhile d = new VbsDoLoopWhile(this.m_code.getCurrentLine());
    d.setLine(this.m_code.GetLine(d.getCodeLine()));
    GetNextToken();
    while (this.m_token.getType() != 30 && this.m_token.getType() != 6)
      b.Add(ParseStmt()); 
    if (this.m_token.getType() == 6)
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_23", "Expected 'Loop'")); 
    boolean isUntil = (this.m_token.getValue().compareToIgnoreCase("until") == 0);
    GetNextToken();
    b.setOwner(this.m_host);
    d.AddBody(b);
    d.setExpression(ParseExpr());
    if (isUntil) {
      VbsExpression ex = new VbsExpression(this.m_code.getCurrentLine());
      ex.push(d.getExpression());
      VbsFunction fn = new VbsFunction("not", 1, this.m_code.getCurrentLine());
      ex.push(fn);
      d.setLine(this.m_code.GetLine(d.getCodeLine()));
      d.setExpression(ex);
    } 
    d.setOwner(this.m_host);
    return d;
  }
  
  /**
   * Parses 'Do While|Until cond' with the condition at the top, negated the same way for 'until',
   * then the body up to type 27, which is stepped over. Reaching type 6 stops the body without an
   * error.
   */
  private ExecuteItem ParseDoUW() throws XoneScriptException {
    boolean untilLoop;
    if (this.m_token.getValue().compareToIgnoreCase("until") == 0) {
      untilLoop = true;
    } else {
      untilLoop = false;
    } 
    VbsDoWhileLoop dw = new VbsDoWhileLoop(this.m_code.getCurrentLine());
    dw.setLine(this.m_code.GetLine(dw.getCodeLine()));
    GetNextToken();
    dw.setExpression(ParseExpr());
    if (untilLoop) {
      VbsExpression ex = new VbsExpression(this.m_code.getCurrentLine());
      ex.push(dw.getExpression());
      VbsFunction fn = new VbsFunction("not", 1, this.m_code.getCurrentLine());
      ex.push(fn);
      fn.setLine(this.m_code.GetLine(fn.getCodeLine()));
      dw.setExpression(ex);
    } 
    while (this.m_token.getType() != 27 && this.m_token.getType() != 6)
      dw.AddBody(ParseStmt()); 
    GetNextToken();
    dw.setOwner(this.m_host);
    return dw;
  }
  
  /**
   * Accepts two forms. Type 46, then type 47, then the type-32 token gives VbsErrorDeactivate;
   * type 46, then type 48, then the integer literal 0 gives VbsErrorActivate. Anything else raises
   * an error, and the final read steps past the last token.
   */
  private ExecuteItem ParseErrorControl() throws XoneScriptException {
    ExecuteItem ret = null;
    GetNextToken();
    if (this.m_token.getType() != 46)
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_24", "Expected 'error'")); 
    GetNextToken();
    if (this.m_token.getType() == 47) {
      GetNextToken();
      if (this.m_token.getType() != 32)
        ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_22", "Expected 'next'")); 
      ret = new VbsErrorDeactivate(this.m_code.getCurrentLine());
    } else if (this.m_token.getType() == 48) {
      GetNextToken();
      if (this.m_token.getType() != 4 || !this.m_token.getValue().equals("0"))
        ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_25", "Expected '0'")); 
      ret = new VbsErrorActivate(this.m_code.getCurrentLine());
    } else {
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_26", "Expected 'goto' or 'resume' "));
    } 
    GetNextToken();
    ret.setOwner(this.m_host);
    return ret;
  }
  
  /**
   * Parses 'While cond', the body, and the type-39 token that ends it; reaching type 6 first is an
   * error.
   */
  private ExecuteItem ParseWhile() throws XoneScriptException {
    VbsWhile w = new VbsWhile(this.m_code.getCurrentLine());
    w.setLine(this.m_code.GetLine(w.getCodeLine()));
    GetNextToken();
    w.SetExpression(ParseExpr());
    while (this.m_token.getType() != 39 && this.m_token.getType() != 6)
      w.AddBody(ParseStmt()); 
    if (this.m_token.getType() != 39)
      ParseError("No se encuentra el 'End While'"); 
    GetNextToken();
    w.setOwner(this.m_host);
    return w;
  }
  
  /**
   * If the line continues after Then, that one statement is the whole then-branch and no Else is
   * read. Otherwise both branches are blocks ending at type 20 or 19, each given the line where it
   * starts. After Else, two reads step past it and the token after it, and a further type-20 token
   * there raises the 'end if' error.
   */
  private ExecuteItem ParseIf() throws XoneScriptException {
    VbsIf i = new VbsIf(this.m_code.getCurrentLine());
    i.setLine(this.m_code.GetLine(i.getCodeLine()));
    GetNextToken();
    ExpressionItem exp = ParseExpr();
    if (exp == null)
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_28", "Expresion expected.")); 
    i.SetExp(exp);
    if (this.m_token.getType() != 21) {
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_29", "Expected 'then'"));
    } else {
      GetNextToken();
      if (this.m_token.getType() != 7) {
        i.AddThen(ParseStmt());
        if (i.getThen() != null)
          i.getThen().setCodeLine(this.m_code.getCurrentLine()); 
      } else {
        GetNextToken();
        int n = this.m_code.getCurrentLine();
        while (this.m_token.getType() != 19 && this.m_token.getType() != 20 && this.m_token.getType() != 6)
          i.AddThen(ParseStmt()); 
        if (i.getThen() != null)
          i.getThen().setCodeLine(n); 
        if (this.m_token.getType() == 20) {
          GetNextToken();
          GetNextToken();
          n = this.m_code.getCurrentLine();
          while (this.m_token.getType() != 19 && this.m_token.getType() != 20 && this.m_token.getType() != 6)
            i.AddElse(ParseStmt()); 
          if (i.getElse() != null)
            i.getElse().setCodeLine(n); 
          if (this.m_token.getType() == 19) {
            GetNextToken();
          } else {
            ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_30", "Expected 'end if'"));
          } 
        } else if (this.m_token.getType() == 19) {
          GetNextToken();
        } else {
          ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_30", "Expected 'end if'"));
        } 
      } 
    } 
    i.setOwner(this.m_host);
    return i;
  }
  
  /**
   * Parses 'Dim a, b(3, 4)': a becomes a VbsVar and b a VbsDefArray with sizes 3 and 4. 'b()'
   * gives an empty size list, and a non-integer size fails the ')' check with 'Integer value
   * expected'. After each name or ')', only a ',' or an end of line may follow.
   */
  private ExecuteItem ParseVarDef() throws XoneScriptException {
    if (this.m_token.getType() != 40)
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_31", "Expected 'Dim'")); 
    VbsDim d = new VbsDim(this.m_code.getCurrentLine());
    d.setLine(this.m_code.GetLine(d.getCodeLine()));
    do {
      GetNextToken();
      if (this.m_token.getType() != 2 && this.m_token.getType() != 9)
        ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_10", "Variable expected.")); 
      String name = this.m_token.getValue();
      if (this.m_token.getType() == 9) {
        Vector<Integer> sizes = new Vector<>();
        // Two reads step past the name and its '('.
        GetNextToken();
        GetNextToken();
        while (this.m_token.getType() == 4) {
          sizes.addElement(NumberUtils.SafeToIntObj(this.m_token.getValue()));
          GetNextToken();
          if (this.m_token.getType() == 71 && this.m_token.equals(")"))
            break; 
          if (this.m_token.getType() != 71 || !this.m_token.equals(","))
            ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_01", "',' or ')' expected")); 
          GetNextToken();
        } 
        if (this.m_token.getType() != 71 || !this.m_token.equals(")"))
          ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_32", "Integer value expected.")); 
        VbsDefArray aux = new VbsDefArray(name, sizes, this.m_code.getCurrentLine());
        aux.setLine(this.m_code.GetLine(aux.getCodeLine()));
        d.AddVar(aux);
      } else {
        VbsVar var = new VbsVar(name, this.m_code.getCurrentLine());
        d.AddVar(var);
        var.setLine(this.m_code.GetLine(var.getCodeLine()));
      } 
      GetNextToken();
      if (this.m_token.getType() != 7 && (StringUtils.IsEmptyString(this.m_token.getValue()) || !this.m_token.equals(",")))
        ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_33", "Expected ','")); 
    } while (this.m_token.getType() != 7);
    d.setOwner(this.m_host);
    return d;
  }
  
  /**
   * Reads the next token for every parser method. A pushed-back token is replayed with no other
   * check. On an end-of-line token, the loader moves to the next non-blank line, balance-checks it
   * and reads its first token, but it stops at m_nMaxLine even if that line is blank; past that
   * line, the end-of-line token is retyped to 6. A type-69 token from the lexer is an error.
   */
  private void GetNextToken() throws XoneScriptException {
    if (this.m_lex.IsPushBack()) {
      this.m_lex.NextToken();
    } else {
      if (this.m_token.getType() == 7 && this.m_code.getCurrentLine() < this.m_nMaxLine) {
        String str;
        do {
          this.m_code.setCurrentLine(this.m_code.getCurrentLine() + 1);
          str = this.m_code.GetLine().trim();
        } while (str.length() == 0 && this.m_code.getCurrentLine() < this.m_nMaxLine);
        CheckLine(this.m_code.GetLine());
        this.m_lex.SetString(this.m_code.GetLine());
        this.m_token = this.m_lex.NextToken();
      } else if (this.m_token.getType() == 7 && this.m_code.getCurrentLine() >= this.m_nMaxLine) {
        this.m_token.setType(6);
      } else {
        this.m_token = this.m_lex.NextToken();
      } 
      if (this.m_token.getType() == 69)
        ParseError("ERROR"); 
    } 
  }
  
  /**
   * Checks one line for unbalanced double quotes and parentheses before it is lexed. A null line
   * and a whole-line comment pass at once, scanning stops at an apostrophe outside quotes, and
   * parentheses inside quotes are not counted. A doubled quote closes and reopens the string, so
   * "a""b" ends outside quotes. Each line is checked on its own, so a parenthesis opened on one
   * line cannot close on the next.
   */
  private void CheckLine(String Line) throws XoneScriptException {
    boolean inQuotes = false;
    int brCount = 0;
    String chars;
    if (Line == null || Line.trim().startsWith("'"))
      return; 
    chars = Line;
    // In 'x = f("(") ' )', the quoted '(' and everything after the apostrophe are skipped, leaving
    // one '(' and one ')', so the line passes.
    for (int n = 0; n < chars.length() && (chars
      .charAt(n) != '\'' || inQuotes); n++) {
      if (inQuotes) {
        if (chars.charAt(n) == '"')
          inQuotes = false; 
      } else if (chars.charAt(n) == '(') {
        brCount++;
      } else if (chars.charAt(n) == ')') {
        brCount--;
      } else if (chars.charAt(n) == '"') {
        inQuotes = true;
      } 
    } 
    if (inQuotes)
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_34", "Unpaired quotes.")); 
    if (brCount != 0)
      ParseError(this.m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_35", "Unpaired braces")); 
  }
  
  /**
   * Hangs Host under a parsed member statement. For a method call, its object chain is rewritten;
   * for an assignment, its left side is rewritten, and the members built there are marked with
   * OwnsMethod.
   */
  private void InsertMethod(ExecuteItem Item, ExpressionItem Host, boolean Default) {
    if (Item instanceof VbsMethod) {
      VbsMethod mt = (VbsMethod)Item;
      mt.SetObject(InsertMethod(mt.GetHostObject(), Host, Default, false));
    } else {
      VbsAssign ias = (VbsAssign)Item;
      ias.SetLExp(InsertMethod(ias.getLeftExpression(), Host, Default, true));
    } 
  }
  
  /**
   * Walks down a member's object chain to the innermost item and replaces it with a member hosted
   * by Host, returning the replacement so the caller can relink it. An array call or a VbsVar
   * becomes a VbsMethodExp (VbsMethodExpDefault when Default). A stack expression is rewritten by
   * UpdateComplexExpression or, if that changed nothing, by UpdateSimpleExpression, and then gets
   * Host at its bottom. Other items come back unchanged.
   */
  private ExpressionItem InsertMethod(ExpressionItem Item, ExpressionItem Host, boolean Default, boolean OwnsMethod) {
    if (Item instanceof VbsMethodExp) {
      VbsMethodExp mt = (VbsMethodExp)Item;
      mt.SetObject(InsertMethod(mt.GetObject(), Host, Default, OwnsMethod));
    } else if (Item instanceof VbsArrayFunctionMethod) {
      VbsArrayFunctionMethod afm = (VbsArrayFunctionMethod)Item;
      VbsMethodExp mt = null;
      if (Default) {
        mt = new VbsMethodExpDefault(afm, Host);
        Item = mt;
        Item.setLine(this.m_code.GetLine(Item.getCodeLine()));
      } else {
        mt = new VbsMethodExp(afm, Host);
        Item = mt;
        Item.setLine(this.m_code.GetLine(Item.getCodeLine()));
      } 
      mt.SetOwnsMethod(OwnsMethod);
    } else if (Item instanceof VbsVar) {
      VbsVar vr = (VbsVar)Item;
      VbsMethodExp mt = null;
      if (Default) {
        mt = new VbsMethodExpDefault(vr.GetName(), 0, Host, this.m_code.getCurrentLine());
        Item = mt;
        Item.setLine(this.m_code.GetLine(Item.getCodeLine()));
      } else {
        mt = new VbsMethodExp(vr.GetName(), 0, Host, this.m_code.getCurrentLine());
        Item = mt;
        Item.setLine(this.m_code.GetLine(Item.getCodeLine()));
      } 
      mt.SetOwnsMethod(OwnsMethod);
    } else if (Item instanceof VbsExpression) {
      VbsExpression expr = (VbsExpression)Item;
      if (!UpdateComplexExpression(expr, Host, Default))
        UpdateSimpleExpression(expr, Host, Default); 
      expr.GetStack().insertElementAt(Host, 0);
    } 
    return Item;
  }
  
  /**
   * Rewrites one end of a stack: the top item, or the bottom item when the top is already a member
   * expression. A VbsFunction or VbsVar there is replaced in the same position by a member on Host
   * with the same name and parameter count, 0 for a variable. Any other item leaves the stack as
   * it was.
   */
  private void UpdateSimpleExpression(VbsExpression Expression, ExpressionItem Host, boolean Default) {
    ExpressionItem tmp = Expression.peek();
    String strName = null;
    boolean bStart = false;
    int nParams = 0;
    if (tmp instanceof VbsMethodExp) {
      tmp = Expression.GetStack().elementAt(0);
      bStart = true;
    } 
    if (tmp instanceof VbsFunction) {
      VbsFunction tmpFn = (VbsFunction)tmp;
      if (bStart) {
        Expression.GetStack().removeElementAt(0);
      } else {
        Expression.pop();
      } 
      strName = tmpFn.GetName();
      nParams = tmpFn.GetParamsCount();
    } else if (tmp instanceof VbsVar) {
      VbsVar vr = (VbsVar)tmp;
      if (bStart) {
        Expression.GetStack().removeElementAt(0);
      } else {
        Expression.pop();
      } 
      strName = vr.GetName();
    } 
    if (!StringUtils.IsEmptyString(strName)) {
      if (Default) {
        tmp = new VbsMethodExpDefault(strName, nParams, Host, this.m_code.getCurrentLine());
        tmp.setLine(this.m_code.GetLine(tmp.getCodeLine()));
      } else {
        tmp = new VbsMethodExp(strName, nParams, Host, this.m_code.getCurrentLine());
        tmp.setLine(this.m_code.GetLine(tmp.getCodeLine()));
      } 
      if (bStart) {
        Expression.GetStack().insertElementAt(tmp, 0);
      } else {
        Expression.push(tmp);
      } 
    } 
  }
  
  /**
   * Scans from the top for a member expression whose object is a VbsFunction or VbsVar, skips that
   * member's parameters, and replaces the item below them, its host, with a member on Host. For
   * the stack a, 1, b, with b a one-parameter member on VbsVar a, b is found at index 2, the scan
   * jumps to 0, a is rebuilt as a member on Host, and b's object is set to it. Returns whether
   * anything changed.
   */
  private boolean UpdateComplexExpression(VbsExpression Expression, ExpressionItem Host, boolean Default) {
    boolean bChanges = false;
    VbsMethodExp member = null;
    ExpressionItem host = null;
    VbsMethodExp tmp = null;
    VbsMethodExp pmember = null;
    int nItems = Expression.GetStack().size(), idx;
    for (idx = nItems - 1; idx >= 0; idx--) {
      ExpressionItem item = Expression.GetStack().elementAt(idx);
      if (member == null) {
        if (item instanceof VbsMethodExp) {
          pmember = (VbsMethodExp)item;
          ExpressionItem mhost = pmember.GetObject();
          if (mhost instanceof VbsFunction || mhost instanceof VbsVar) {
            member = pmember;
            // Together with the loop's own decrement, the next index examined is the one just
            // below the member's parameters.
            idx -= member.GetParamsCount();
          } 
        } 
        continue;
      } 
      if (item instanceof VbsFunction) {
        VbsFunction fhost = (VbsFunction)item;
        if (Default) {
          tmp = new VbsMethodExpDefault(fhost.GetName(), fhost.GetParamsCount(), Host, this.m_code.getCurrentLine());
          tmp.setLine(this.m_code.GetLine(tmp.getCodeLine()));
        } else {
          tmp = new VbsMethodExp(fhost.GetName(), fhost.GetParamsCount(), Host, this.m_code.getCurrentLine());
          tmp.setLine(this.m_code.GetLine(tmp.getCodeLine()));
        } 
        host = item;
        break;
      } 
      if (item instanceof VbsVar) {
        VbsVar vhost = (VbsVar)item;
        if (Default) {
          tmp = new VbsMethodExpDefault(vhost.GetName(), 0, Host, this.m_code.getCurrentLine());
          tmp.setLine(this.m_code.GetLine(tmp.getCodeLine()));
        } else {
          tmp = new VbsMethodExp(vhost.GetName(), 0, Host, this.m_code.getCurrentLine());
          tmp.setLine(this.m_code.GetLine(tmp.getCodeLine()));
        } 
        host = item;
        break;
      } 
      // The item below the parameters was neither a function nor a variable, so the search starts
      // over with the next item down.
      member = null;
    } 
    if (host != null && member != null) {
      member.SetObject(tmp);
      Expression.GetStack().removeElementAt(idx);
      Expression.GetStack().insertElementAt(tmp, idx);
      bChanges = true;
    } 
    return bChanges;
  }
}
