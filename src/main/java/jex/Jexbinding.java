package jex;

import java.util.Hashtable;

/**
 * The faces, code tables and spacing of one font binding (set and read by Jexfont).
 */
public class Jexbinding {
	public String dface;
	public String[] sface;
	public String gface;
	public String Gface;
	/**
	 * Numeric fields start neutral: pads, angles and aftr at 0, rescale factors at 1.
	 */
	public float aftr = 0;
	public Hashtable unigrk;
	public Hashtable uniGrk;
	public Hashtable uniArk;
	public Hashtable uniSym;
	public Hashtable uniFac;
	public double slpad = 0;
	public double srpad = 0;
	public double shpad = 0;
	public double svpad = 0;
	public float sfixangle = 0;
	public float srescale = 1;
	public double binpad = 0;
	public double gvpad = 0;
	public float gfixangle = 0;
	public float grescale = 1;
	public double Gvpad = 0;
	public float Gfixangle = 0;
	public float Grescale = 1;
}
