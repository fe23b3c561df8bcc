/*
 * Turns AWT key events into edits of the math document held by the pane's DefaultContext.
 * keyPressed tracks modifier flags and handles arrows and Escape; keyTyped then acts on the typed
 * character, using the keyCode stored by the preceding keyPressed, to insert boxes, run clipboard
 * actions, arm Greek input or start TeX entry. While tex is set, typed characters go to
 * interpretTex, which builds tstring until Space inserts the parsed box. The static Greek table
 * must be filled by init before gr runs, since gr reads it without a null check.
 */
package jex;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

public class Jexkey extends KeyAdapter {
  /**
   * Modifier flags are set when the key is pressed and cleared when that same key is released.
   */
  boolean shift = false;
  boolean ctrl = false;
  boolean alt = false;
  /**
   * Armed by ctrl+G and cleared after the next typed character, so it affects only one character.
   */
  boolean greek = false;
  boolean mathrm = false;
  boolean tex = false;
  /**
   * TeX command being typed; it starts as a backslash and is mirrored to jexPane.tex for the
   * status display.
   */
  String tstring;
  /**
   * Key-typed events do not carry a key code, so keyTyped relies on the value stored here by
   * keyPressed.
   */
  int keyCode;
  int keyChar;
  int SHIFT = java.awt.event.KeyEvent.VK_SHIFT;
  int CTRL = java.awt.event.KeyEvent.VK_CONTROL;
  int ALT = java.awt.event.KeyEvent.VK_ALT;
  Jex.JexPane jexPane;

  private static Hashtable uniGrk;//map unicode latin to unicode Greek

  public static int gr(int i){//i is the integer index into the Greek hashtable
    // A return of 0 means there is no Greek counterpart, for example 'v', and keyTyped then
    // inserts the letter unchanged.
    Integer ii = (Integer)uniGrk.get(new Integer(i));
    if (ii == null) return 0;
    else return ii.intValue();
  }

  private static void usg(int i, int j){//i is latin, j is Greek
     uniGrk.put(new Integer(i), new Integer(j));
     }

  Jexkey(Jex.JexPane j)
  {
    jexPane = j;
  }

  /**
   * Only lowercase letters are keys, and 'v' has none; keyTyped lowercases capitals before lookup.
   */
  public static void init() {//map latin a-z to greek
    uniGrk = new Hashtable();
    usg('a', 945);
    usg('b', 946);
    usg('c', 968);
    usg('d', 948);
    usg('e', 949);
    usg('f', 981);
    usg('g', 947);
    usg('h', 951);
    usg('i', 953);
    usg('j', 966);
    usg('k', 954);
    usg('l', 955);
    usg('m', 956);
    usg('n', 957);
    usg('o', 959);
    usg('p', 960);
    usg('q', 967);
    usg('r', 961);
    usg('s', 963);
    usg('t', 964);
    usg('u', 965);
    usg('w', 969);
    usg('x', 958);
    usg('y', 952);
    usg('z', 950);
  }

  public void keyPressed(KeyEvent e) {
    DefaultContext d = jexPane.d;
    d.set();
    keyCode = e.getKeyCode();
    if (keyCode == SHIFT) shift = true;
    if (keyCode == CTRL) ctrl = true;
    if (keyCode == ALT) alt = true;
    System.out.println("press "+e.getKeyCode());

    if(keyCode == java.awt.event.KeyEvent.VK_RIGHT){
      d.advance(1);
      jexPane.repaint();
    }
    else if(keyCode == java.awt.event.KeyEvent.VK_LEFT){
      d.advance(-1);
      jexPane.repaint();
    }
    else if(keyCode == java.awt.event.KeyEvent.VK_ESCAPE){
      tex = false;
      jexPane.tex = null;
      jexPane.setStatus();
    }
  }

  /**
   * Space ends entry and wraps the text in braces, so tstring "\alpha" is parsed as "{\alpha}";
   * Backspace on an empty string leaves it empty.
   */
  public void interpretTex(int keyChar)
  {
    System.out.println("interpetTex keyChar: "+keyChar);
    if(keyChar==java.awt.event.KeyEvent.VK_SPACE) {
	DefaultContext d = jexPane.d;
        d.set();
	tex = false;
	jexPane.tex = null;
	MathBox mb = MathBox.getTex("{"+tstring+"}");
	d.insertBox(mb);
	jexPane.repaint();
	return;
    }
    else if (keyChar==java.awt.event.KeyEvent.VK_BACK_SPACE) {
      if(tstring.length()>0) tstring=tstring.substring(0,tstring.length()-1);
    }
    else
    {
    tstring=tstring+(char)keyChar;
    }
    jexPane.tex = tstring;
    jexPane.setStatus();
  }

  public void keyTyped(KeyEvent e) {
    DefaultContext d = jexPane.d;
    d.set();

    mathrm = false;
    boolean resetStyle = true;
    // A pane style of "null" means no explicit style, so the context's own mathrm setting decides.
    if(jexPane.mathStyle.equals("mathrm")) mathrm = true;
    if(jexPane.mathStyle.equals("null") & d.mathrm) mathrm = true;

    keyChar =  e.getKeyChar();
    if (ctrl){ // map ctrl+letter to its control code
      // Letters map to control codes, for example ctrl+'z' (122) gives 26, the undo test below;
      // characters at or below 96, such as '=', keep their value.
      int ind = keyChar - 96;
      if (ind > 0) keyChar = ind;
    }
    if(tex) {
      interpretTex(keyChar);
      return;
    }
    else if(keyCode==java.awt.event.KeyEvent.VK_BACK_SPACE) {
      // An empty selection is widened one place backward, so inserting the EmptyBox replaces that
      // place; Delete widens forward instead.
      if(d.sel.width == 0) d.sel.width = -1;
      d.insertBox(new EmptyBox());
      greek = false;
    }

    else if(keyCode==java.awt.event.KeyEvent.VK_DELETE) {
      if(d.sel.width == 0) d.sel.width = 1;
      d.insertBox(new EmptyBox());
      greek = false;
    }
    else if (ctrl & (keyCode == java.awt.event.KeyEvent.VK_SPACE)) {
      String s = "\\,";
      if(mathrm) s = "\\:";
      d.insertBox(new SpaceBox(s));
    }
    else if (ctrl & keyCode==('\\')) {
      d.insertBox(new CharBox('\\'));
    }
    else if (ctrl & keyChar==26) {// undo
      d.undo();
      System.out.println("undo");
    }
    else if (ctrl & keyChar==24) {// cut
      jexPane.doAction("Cut");
    }
    else if (ctrl & keyChar==3) {// copy
      jexPane.doAction("Copy");
    }
    else if (ctrl & keyChar==22) {// paste
      jexPane.doAction("Paste");
    }
    else if (ctrl & keyCode==java.awt.event.KeyEvent.VK_M) {// ctrl m (save and exit)
	jexPane.doAction("SaveExit");
    }
    else if (keyCode == java.awt.event.KeyEvent.VK_ENTER) {
      d.makeAlign();
    }
    else if(keyCode==java.awt.event.KeyEvent.VK_SPACE) {
      d.advance(1);
    }
    else if (keyChar == '_' ||
	     ctrl & (keyCode=='J' || keyChar==12 || keyChar==8)) {//subsup for _, ^J, ^L, ^H
      if(d.sel.width == 0) d.sel.width = -1;
      d.insertBox(new SubSupBox(new EmptyBox(), new EmptyBox(), new EmptyBox()));
      greek = false;
      if(keyChar==8) {// ctrl H: advance twice
        d.advance(1);
        d.advance(1);
      }
    }
    else if (ctrl & keyChar=='=') {//OverBox
      if(d.sel.width == 0) d.sel.width = -1;
      d.insertBox(new OverBox(new EmptyBox(), new EmptyBox()));
      greek = false;
    }
    else if (ctrl & keyChar==7) {//control G: next letter is Greek
      greek = true;
    }
    else if (ctrl & keyChar==6) {//control F toggle the role of mathrm
      jexPane.toggleMathRm();
      resetStyle = false;
    }
    else if (greek) {
	        int key = keyChar;
	        boolean lit =  (keyChar>='A') & (keyChar<='Z');
	        if(lit) key = key+'a'-'A';
	        int i = gr(key);
	        if(i==0) d.insertBox(new CharBox(keyChar));
	        else
	        {
		        // The variant phi (981) needs its own mapping because the general shift would give
		        // 949, which is epsilon.
		        if(lit) {
	            //lc->UC = UC + (gamma - alpha)
	            //gamma = 947, alpha = 945, UC alph = 913, UC gamma = 915 so
		          if(i==981) i = 934; // Phi->PHI
		          else i = i+913-945;
		        } 
		    d.insertBox(new CharBox(i));
	      }
      greek = false;      
    }
    else if(keyChar==('\\')) {
      tex = true;
      tstring = "\\";
      jexPane.tex = tstring;
      jexPane.setStatus();
    }
    else if(keyChar >= ' ' & keyChar <= '~') {
      CharBox cb = new CharBox(keyChar);
      d.insertBox(cb);
      if(mathrm) cb.setStyle("mathrm");
      }
    jexPane.greek = false;
    if(greek) jexPane.greek = true;
    // A requested style lasts for one keystroke, except after ctrl+F, whose toggle must persist.
    if(resetStyle) jexPane.mathStyle = "null";
    jexPane.repaint();
    System.out.println("getKeyChar: "+(int)e.getKeyChar());
  }

  /**
   * A key release clears only the modifier that was released.
   */
  public void keyReleased(KeyEvent e) {
    DefaultContext d = jexPane.d;
    d.set();
    if (e.getKeyCode() == SHIFT) shift = false;
    if (e.getKeyCode() == CTRL) ctrl = false;
    if (e.getKeyCode() == ALT) alt = false;    
    System.out.println("release "+e.getKeyCode());
  }
}
