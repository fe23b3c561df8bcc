/*
 * Converts a binary equation stream into a tree of layout boxes (RowBox, CharBox, SubSupBox,
 * FenceBox, MatrixBox and others), optionally pulling the bytes out of an ODF zip first. Each
 * constructor loads the whole input into mtd, with ptr as a read cursor that moves forward through
 * it. parseMT finds a header with getStart, then calls nextRecord, which dispatches on a
 * record-type byte and recurses through getLine, nextReal and getNull to fill nested slots. After
 * each call, nextRecord leaves status in recType and subType, and callers read these to decide
 * whether to flatten a row or attach a preceding base box. A trace of each record is printed to
 * standard output as it is read.
 */
package jex;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Parses MathType equation data into a box tree.
 */
public class Jexmt {
	/**
	 * Entire input held in memory; all parsing reads it through ptr.
	 */
	private byte[] mtd;
	
	public Jexmt(InputStream input) {
		getInputStream(input);
	}
	/**
	 * try-with-resources closes the file after its bytes have been copied into mtd.
	 */
	public Jexmt(String file) throws IOException {
		try (FileInputStream fis=new FileInputStream(file)) {
			getInputStream(fis);
		}
	}
	public Jexmt(byte[] arr) {
		ptr=0;
		mtd = arr;
	}
	/**
	 * Reads an odt file, looks up the object with the given draw name in
	 * content.xml and parses the MT data its xlink:href points to.
	 * 
	 * @param filename name of the odt file
	 * @param name     draw name of the MT object
	 * @return the parsed object if found, else null
	 */
	public static RowBox getMTData(String filename,String name) {
		// ZipInputStream can only move forward, so the file is opened twice: once to read
		// content.xml and find the target path, and once to locate that entry.
		ZipInputStream zis=null;
		try {
			FileInputStream fis = new FileInputStream(filename);
			zis=new ZipInputStream (fis);
			ZipEntry ze;
			String mtfile="";
			ze = zis.getNextEntry();
			while (ze!=null) {
				if (!ze.getName().equals("content.xml")) {ze = zis.getNextEntry();continue;}
			    String s=new String(streamToByteArray(zis));
			    // The first xlink:href after this draw:name attribute is taken, and the "./"
			    // prefix is removed so that the value matches a zip entry path.
			    String f="draw:name=\""+name+"\"";
			    int ptr=s.indexOf(f);
			    if (ptr<0) return null;
			    s=s.substring(ptr+f.length());
			    f="xlink:href=\"./";
			    ptr=s.indexOf(f);
			    if (ptr<0) return null;
			    s=s.substring(ptr+f.length());
			    ptr=s.indexOf("\"");
			    if (ptr<0) return null;
			    mtfile=s.substring(0,ptr);
			    System.out.println(mtfile);
			    break;
			}
			zis.close();
			fis.close();

			fis = new FileInputStream(filename);
			zis=new ZipInputStream (fis);
			ze = zis.getNextEntry();
			while (ze!=null) {
				if (ze.getName().equals(mtfile)) {
				    // streamToByteArray stops at the end of the current zip entry because
				    // ZipInputStream.read returns -1 there, so only this entry's bytes are parsed.
				    return new Jexmt(streamToByteArray(zis)).parseMT();
				}
				ze = zis.getNextEntry();
			}
			zis.close();
			fis.close();
		} catch (Exception e) {e.printStackTrace();}
		finally {try {if (zis!=null) zis.close();} catch (IOException e) {}}
		return null;
	}
	/**
	 * Reads until end of stream without closing it, and returns null if any exception occurs
	 * during the copy.
	 */
	public static byte[] streamToByteArray(InputStream inputstream) {
		try {
			int size = 1000000,chunk=40000;
			int spare = chunk*5;
			byte[]buffer= new byte[size+spare];
			int bytesread = 0,bytesBuffered = 0;
			ByteArrayOutputStream bytebuff = new ByteArrayOutputStream();
			// Each read asks for at most chunk bytes at offset bytesBuffered. The buffer is flushed
			// once fewer than 2*chunk bytes of room remain, so a read never overruns it. With these
			// sizes the flush point is 1,120,000 of 1,200,000 bytes.
			while( (bytesread = inputstream.read(buffer,bytesBuffered,chunk)) >= 0) {
				bytesBuffered += bytesread;
				if (bytesBuffered > (size+spare-2*chunk)) {
					bytebuff.write(buffer,0,bytesBuffered);
					bytesBuffered = 0;
				}
			}
			// Writes the last partial buffer after read returns -1.
			bytebuff.write(buffer,0,bytesBuffered);
			return bytebuff.toByteArray();
		} catch (Exception e) {e.printStackTrace();}
		return null;
	}

	/**
	 * Read cursor into mtd, always advanced through getNext or by direct skips.
	 */
	private int ptr=0;
	private void getInputStream(InputStream i) {
		try {
			mtd=streamToByteArray(i);
			ptr=0;
		} catch (Exception e) {e.printStackTrace();}
	}
	private boolean checkNext() {
		if (ptr>=mtd.length) return false;
		return true;
	}
	private byte getNext() {
		byte c= mtd[ptr];
		ptr++;
		return c;
	}
	/**
	 * State machine over the bytes: 0x05, two bytes each 0x00 or 0x01, a byte of at least 4 (as a
	 * signed byte), one byte of any value, then "DSMT". Any mismatch goes back to state 0. Once in
	 * state 9, bytes are consumed until a zero, and one further byte after it is skipped. It
	 * returns false if the data runs out first.
	 */
	private boolean getStart() {
		boolean over=false;
		int state=0;
		while (!over) {
			if (!checkNext()) return false;
			byte n=getNext();
			switch (state) {
			case 0:
				if (n==0x05) state=1;
				break;
			case 1:
				if (n==0x00||n==0x01) state=2;
				else                  state=0;
				break;
			case 2:
				if (n==0x00||n==0x01) state=3;
				else                  state=0;
				break;
			case 3:
				if (n==0x04||n>0x04) state=4;
				else                  state=0;
				break;
			case 4:
				state=5;
				break;
			case 5:
				if (n=='D') state=6;
				else        state=0;
				break;
			case 6:
				if (n=='S') state=7;
				else        state=0;
				break;
			case 7:
				if (n=='M') state=8;
				else        state=0;
				break;
			case 8:
				if (n=='T') state=9;
				else        state=0;
				break;
			case 9:
				if (n==0) over=true;
				break;
			default:
				state=0;
				break;
			}
		}
		if (state==9) {
			ptr++;
			return true;
		} else return false;
	}
	/**
	 * Consumes bytes up to and including the next zero byte, or up to the end of the data.
	 */
	private void parseForNull() {
		boolean over=false;
		while (!over) {
			if (!checkNext()) return;
			byte n=getNext();
			if (n==0) return;
		}
	}

	public int endct=0;
	public int recType;
	public void lineAfterFont() {}
	
	/**
	 * Reads a count byte and skips three bytes per entry.
	 */
	private void parseRuler() {
		byte num=getNext();
		ptr+=num*3;
	}
	/**
	 * Always consumes two bytes, and four more only when both are 0x80.
	 */
	private void skipNudge() {
		byte u=getNext();
		byte v=getNext();
		if (u==(byte)0x80&&v==(byte)0x80) ptr+=4;
	}
	/**
	 * Little-endian 16-bit value; bytes 0x12 0x22 give 0x2212.
	 */
	private int getInt() {
		return (getNext()&0xff)+((getNext()&0xff))*256;
	}
	/**
	 * A single byte gives its value, so 0x05 gives 5. A leading 0xff instead reads the next two
	 * bytes little-endian, so 0xff 0x34 0x12 gives 0x1234.
	 */
	private long getUInt() {
		int r=getNext()&0xff;
		long t=r;
		if (r>=0xff)	t=(getNext()&0xff)+((getNext()&0xff))*256;
		return t;
	}
	
	/**
	 * Set by nextRecord: 1 means the box's first child is a placeholder that the parent replaces
	 * with its preceding box, and 2 means an empty (null) line.
	 */
	private int subType=0;
	/**
	 * Returns the next record that yields a box, skipping records that return null; a null line
	 * (an empty slot) yields an EmptyBox. Returns null only at end of data.
	 */
	private MathBox nextReal() {
		MathBox r=null;
		subType=0;
		recType=-1;
		while (r==null) {
			if (!checkNext()) return null;
			r=nextRecord(true);
			// A null line carries no box, but its slot still needs one so that templates keep
			// their slot positions.
			if (r==null&&subType==2) r=new EmptyBox();
		}
		return r;
	}

	/**
	 * Output of getEmbell, read by the CHAR branch to pick OverBox or UnderBox.
	 */
	private boolean embellOver=true;
	/**
	 * Maps an embellishment code to ct copies of one glyph; for example, code 26 gives two '.'
	 * CharBoxes placed under the character. Unknown codes return null, and the CHAR branch then
	 * ignores them.
	 */
	private RowBox getEmbell(byte c) {
		RowBox r=new RowBox();
		int ct=1;
		int  g0='.';
		embellOver=true;
		switch (c) {
		case 2:  ct=1;g0='.'; break; // dot
		case 3:  ct=2;g0='.'; break; // double dot
		case 4:  ct=3;g0='.'; break; // triple dot
		case 24: ct=4;g0='.'; break; // quadruple dot
		case 8:  g0=0x7e;       break; // tilde
		case 30: g0=0x7e;embellOver=false;       break; // underbar tilde
		case 9:  g0=0x5e;       break; // caret
		case 17: g0=0x2d;       break; // single bar
		case 29: g0=0x2d;embellOver=false;       break; // single underbar
		case 12: g0=0x2190;     break; // arrow left
		case 34: g0=0x2190;embellOver=false;     break; // arrow left under
		case 11: g0=0x2192;     break; // arrow right
		case 33: g0=0x2192;embellOver=false;     break; // arrow right under
		case 25: ct=1;g0='.';embellOver=false; break; // underbar dot
		case 26: ct=2;g0='.';embellOver=false; break; // underbar double dot
		case 27: ct=3;g0='.';embellOver=false; break; // underbar triple dot
		case 28: ct=4;g0='.';embellOver=false; break; // underbar quadruple dot
		default:
			return null;
		}
		for (int c2=0;c2<ct;c2++)
			r.addChild(new CharBox(g0));
		return r;
	}
	
	/**
	 * Reads and discards records until an END record (type 0), which closes the template's slot
	 * list. It also stops at the end of the data.
	 */
	private void getNull(int tmpl) {
		subType=0;
		recType=-1;
		while (recType!=0) {
			if (!checkNext()) return;
			nextRecord(true);
		}
		System.out.println("END of TMPL "+tmpl);
	}
	
	
	
	/**
	 * Appends records to parent until an END record or the end of the data. Results whose recType
	 * is 1 (nested lines, big operators) are unpacked into parent, dropping empty children. A box
	 * with subType 1 takes parent's last child as its base.
	 */
	private MathBox getLine(RowBox parent) {
		boolean over=false;
		while (!over) {
			MathBox n=nextRecord(true);
			if (n!=null) {
				// For example, parent [x] followed by a script template [Row(Empty), a, b] becomes
				// [SubSup(Row(x), a, b)].
				if (subType==1&&parent.c.size()>0)  {
					MathBox lb=(MathBox)parent.c.removeLast();
					RowBox nr=new RowBox();
					nr.addChild(lb);
					LayoutBox nb=(LayoutBox)n;
					nb.c.remove(0);
					nb.c.add(0,nr);
					parent.addChild(n);
				}
				else {
					if (recType==1) {
						RowBox n1=(RowBox)n;
						int n2l=n1.c.size();
						for (int x=0;x<n2l;x++) {
							MathBox nm=(MathBox)n1.c.remove(0);
							if (!nm.isEmpty())
								parent.addChild(nm);
						}
					} else
						parent.addChild(n);
				}
			}
			if (recType==0||!checkNext()) {
				over=true;
				subType=0;
				recType=1;
				// An empty line still gets one EmptyBox so that the row is never childless.
				if (parent.c.size()==0)
					parent.addChild(new EmptyBox());
				return parent;
			}
		}
		return null;
	}
	/**
	 * Counter used only for the ids in the trace output.
	 */
	private int nid=0;
	/**
	 * With skip false, most record types return after reading only the type byte. EQN_PREFS relies
	 * on this so that it can step back over that byte.
	 */
	private MathBox nextRecord(boolean skip) {
		subType=0;
		recType=-1;
		if (!checkNext()) return null;
		byte recordType=getNext();
		recType=recordType;
		switch (recordType) {
		case 0x00:
    		// recType stays 0, which is how getLine, getNull and the CHAR loop detect the end of a
    		// slot list.
    		if (skip) System.out.println("END");
			return  null;
		case 0x01: { //LINE
			if (!skip) return null;
			byte flags=getNext();
			if ((flags&0x08)!=0) skipNudge();
			if ((flags&0x04)!=0) ptr+=2;
			if ((flags&0x02)!=0) {
				ptr++;
				parseRuler();
			}
			RowBox line=new RowBox();
			// Null line: nothing is returned, and subType 2 makes nextReal substitute an EmptyBox.
			if ((flags&0x01)!=0) {
				System.out.println("LINE + END");
				line.addChild(new EmptyBox());
				subType=2;
				recType=-1;
				return null;
			}
			int lid=nid++;
			System.out.println("LINE "+lid);
			getLine(line);
			System.out.println(""+lid+": "+line.toTex());
			return line;
		}
		case 0x02: { //CHAR
			if (!skip) return null;
			byte flags=getNext();
			if ((flags&0x08)!=0) skipNudge();
			// This byte is always consumed; a value of 255 means two more bytes follow that are
			// skipped.
			if ((getNext()&0xff)==255) ptr+=2;
			int ch=0;
			if ((flags&0x20)==0) ch=getInt();
			// U+2212 is turned into the ASCII hyphen-minus.
			if (ch==0x2212) ch=0x2d;
			CharBox cb=new CharBox(ch);
			if (ch==0xef08) {
				subType=0;
				recType=2;
				return null;
			}
			if (ch==0xef01) cb=new SpaceBox("\\,");
			if (ch==0xef02) cb=new SpaceBox("\\,");
			if (ch==0xef04) cb=new SpaceBox("\\:");
			if (ch==0xef05) cb=new SpaceBox("\\;");
			System.out.println("CHAR "+(char)ch+" "+ch);
			if ((flags&0x04)!=0) ptr++;
			if ((flags&0x10)!=0) ptr+=2;
			// Each EMBELL record wraps the box built so far, so a dot followed by a bar gives
			// OverBox(OverBox(ch, dots), bar).
			if ((flags&0x01)!=0) {
				// the character is followed by embellishments up to an END record
				MathBox e=cb;
				MathBox n=null;
				boolean over=false;
				while (!over) {
					if (!checkNext()) over=true;
					else n=nextRecord(true);
					if (!over) {
						if (n!=null&&recType==6) {
							if (embellOver) e=new OverBox(e,n);
							else e=new UnderBox(e,n);
						}
						if (recType==0) over=true;
					}
				}
				subType=0;
				recType=2;
				return e;
			}
			subType=0;
			recType=2;
			return cb;
		}
		case 0x03:  {//TMPL
			if (!skip) return null;
			byte flags=getNext();
			if ((flags&0x08)!=0) skipNudge();
			byte tcode=getNext();
			int tmpl=nid++;
    		System.out.println("TMPL "+tcode+" "+tmpl);
			byte tupp=getNext();
			int tflag=tupp;
			// When the high bit is set, the next byte supplies the upper bits; 0x81 followed by
			// 0x02 gives 0x01|0x200 = 0x201.
			if (tupp<0) tflag=(tupp&0x7f)|(getNext()<<8);
			flags=getNext();
			// The base slot is a placeholder RowBox(EmptyBox), and subType 1 makes the enclosing
			// line replace it with the box that preceded the template. Code 0x1b fills position 1
			// and leaves position 2 empty, while 0x1c and 0x1d fill both.
			if (tcode==0x1b||tcode==0x1c||tcode==0x1d) {
        		SubSupBox s=new SubSupBox();
        		RowBox r=new RowBox();
        		r.addChild(new EmptyBox());
        		s.addChild(r);
        		if (tcode==0x1c)
    				s.addChild(s.wrapBox(nextReal()));
        		if (tcode==0x1c)
            		s.addChild(s.wrapBox(nextReal()));
            	if (tcode==0x1b) {
            		s.addChild(s.wrapBox(nextReal()));
    				s.addChild(s.wrapBox(new EmptyBox()));
            	}
        		if (tcode==0x1d) {
            		s.addChild(s.wrapBox(nextReal()));
    				s.addChild(s.wrapBox(nextReal()));
        		}
        		getNull(tmpl);
        		subType=1;
        		recType=3;
        		return s;
    		}
    		if (tcode==0x0a&&tflag==0) {
    			SqrtBox r=new  SqrtBox(nextReal());
    			getNull(tmpl);
        		subType=0;
        		recType=3;
        		return r;
    		}
    		if (tcode==0x0b) {
    			DivisionBox r=new  DivisionBox(nextReal(),nextReal());
    			getNull(tmpl);
        		subType=0;
        		recType=3;
    			return r;
    		}
    		// Fence body is read first, then the left and right delimiter slots, but only when
    		// tflag bits 0x01 and 0x02 are set; a missing side becomes an EmptyBox.
    		if (tcode<=0x08) {
    			MathBox n1=nextReal();
    			MathBox ml=new  EmptyBox();
    			if ((tflag&0x01)!=0) ml=nextReal();
    			MathBox mr=new  EmptyBox();
    			if ((tflag&0x02)!=0) mr=nextReal();
    			FenceBox r=new  FenceBox(ml,n1,mr);
    			getNull(tmpl);
        		subType=0;
        		recType=3;
        		return r;    			
    		}
    		// Big-operator templates read an optional main slot for codes up to 20, then the two
    		// limit slots, kept when tflag bits 0x10 and 0x20 are set. When only one limit is
    		// present, the other slot is filled with an empty box.
    		if (tcode>=15&&tcode<=22) {
    			MathBox aa=null;
    			if (tcode<=20) aa=nextReal();
    			MathBox o=null;
    			MathBox u=null;
    			if ((tflag&0x10)!=0) o=nextReal(); else nextReal();
    			if ((tflag&0x20)!=0) u=nextReal(); else nextReal();
    			RowBox r=new RowBox();
    			if (u==null&&o==null) {
    				int g0=0x0000;
    				if (tcode==0x0f) g0=0x222b;
    				if (tcode==0x10) g0=0x2211;
    				if (tcode==0x11) g0=0x220f;
    				if (tcode==0x13) g0=0x222a;
    				if (tcode==0x14) g0=0x2229;
    				new CharBox(g0);
    				r.addChild(r.wrapBox(nextReal()));
    			} else {
    				// The operator slot comes after the limit slots and becomes the SubSupBox
    				// base, with the limits in positions 1 and 2. For code 16 with tflag 0x30 the
    				// read order is main, upper, lower, operator, and the result is [SubSup(op,
    				// upper, lower), main].
    				MathBox mp=nextReal();
    				SubSupBox s=new SubSupBox();
    				s.addChild(s.wrapBox(mp));
    				if (o!=null) s.addChild(s.wrapBox(o));
    				else s.addChild(s.wrapBox(new EmptyBox()));
    				if (u!=null) s.addChild(s.wrapBox(u));
    				else s.addChild(s.wrapBox(new EmptyBox()));
    				r.addChild(s);
    			}
    			if (aa!=null) 
    				r.addChild(aa);
    			getNull(tmpl);
    			subType=0;
    			// recType 1 makes the caller unpack this RowBox into its own children.
    			recType=1;
    			return r;
    		}
    		
    		RowBox un=new RowBox();
    		int tmpl2=nid++;
    		System.out.println("unknown TMPL "+tmpl2);
    		// getLine consumes the template's END itself, so this branch skips getNull. The
    		// contents are shown between two '?' characters.
    		un=(RowBox)getLine(un);
    		FenceBox sq=new FenceBox();
    		sq.addChild(sq.wrapBox(new CharBox('?')));
    		sq.addChild(un);
    		sq.addChild(sq.wrapBox(new CharBox('?')));
    		subType=0;
    		recType=3;
    		return sq;
		}
		case 0x04: { //PILE
			if (!skip) return null;
			int p=nid++;
			System.out.println("PILE "+p);
			byte popt=getNext();
			if ((popt&0x08)!=0) skipNudge();
			// Two bytes skipped without being interpreted.
			getNext();
			getNext();
			if ((popt&0x02)!=0) {
				ptr++;
				parseRuler();
			}
			MatrixBox r=new  MatrixBox();
			r.cols=2;
			r.halign.add("r");
			r.halign.add("l");
			r.texType="align";
			r.spacef=0;
			r.leadf=0;
			boolean over=false;
			while (!over) {
				if (!checkNext()) over=true;
				else if (mtd[ptr]==0) {
					over=true;
					ptr++;
				}
				if (over) {
					recType=4;
					subType=0;
					System.out.println("PILE END "+p);
					return r;
				}
				// Each line becomes one row, with the line in the left column and an EmptyBox in
				// the right column of the r/l align layout.
				MathBox n1=nextReal();
				r.rows++;
				r.addChild(r.wrapBox(n1));
				r.addChild(r.wrapBox(new EmptyBox()));
			}
			break;
		}
		case 0x05: { //matrix
			if (!skip) return null;
			int cid=nid++;
			System.out.println("MATRIX "+cid);
			if ((getNext()&0x08)!=0) skipNudge();
			getNext();
			byte halign=getNext();
			byte valign=getNext();
			byte rows=getNext();
			byte cols=getNext();
			// For example, rows=3 means four lines at 2 bits each, which is 8 bits, and 3/4+1
			// gives 1 byte.
			ptr+=rows/4+1; // row and column partition lines: 2 bits each, one more than rows or cols
			ptr+=cols/4+1;
			MatrixBox m=new MatrixBox();
			m.rows=rows;
			m.cols=cols;
			if (valign==0x03) m.valign="c";
			String ha="l";
			if (halign==0x02) ha="c";
			if (halign==0x03) ha="r";
			boolean over=false;
			for (int x=0;x<cols;x++) m.halign.add(ha);
			// Cells are read row by row. Once a read leaves recType 0, every remaining cell is
			// filled with an EmptyBox so the grid stays rows*cols.
			for (int x=0;x<rows;x++) {
				for (int y=0;y<cols;y++) {
					if (!over) {
						MathBox n1=nextReal();	
						if (recType==0)
							over=true;
						else 
							m.addChild(m.wrapBox(n1));
					}
					if (over)
						m.addChild(m.wrapBox(new EmptyBox()));
				}
			}
			// Consumes the matrix's END unless a cell read already met it.
			if (recType!=0) getNull(-1);
			recType=5;
			subType=0;
			System.out.println("END MATRIX "+cid);
			return m;
		}
		case 0x06: //embell
			if (!skip) return null;
			if ((getNext()&0x08)!=0) skipNudge();
			byte c=getNext();
			System.out.println("EMBELL "+c);
			// May be null for an unknown code; recType 6 is what the CHAR loop checks for.
			RowBox r=getEmbell(c);
    		subType=0;
    		recType=6;
			return r;
		case 0x07:  //ruler
			if (skip) {
				System.out.println("RULER");
				parseRuler();
			}
			return  null;
		case 0x08:
			if (skip) {
				System.out.println("FONT_STYLE_DEF");
				// A font index in getUInt form, then one more byte.
				getUInt();
				getNext();
			}
			break;
		case 0x09:
			if (skip) {
				System.out.println("SIZE");
				byte c2=getNext();
				// The first byte decides how many more bytes are skipped: two for 0x65, three for
				// 0x64, one otherwise.
				if (c2==0x65) ptr+=2;
				else if (c2==0x64) ptr+=3;
				else ptr++;
			}
			break;
		case 0x0a:
			if (skip) {
				System.out.println("FULL size");
				lineAfterFont();
			}
			break;
		case 0x0b:
			if (skip) {
				System.out.println("SUB size");
				lineAfterFont();
			}
			break;
		case 0x0c:
			if (skip) {
				System.out.println("SUB2 size");
				lineAfterFont();
			}
			break;
		case 0x0d:
			if (skip) {
				System.out.println("SYM size");
				lineAfterFont();
			}
			break;
		case 0x0e:
			if (skip) {
				System.out.println("SUBSYM size");
				lineAfterFont();
			}
			break;
		case 0x0f:
			if (skip) {
				System.out.println("COLOR");
				getUInt();
			}
			break;
		case 0x10: {
			if (skip) {
				System.out.println("COLOR_DEF");
				byte cflag=getNext();
				// Three bytes are always skipped. Bit 1 adds one more byte, and bit 4 adds a
				// zero-terminated string.
				ptr+=3;
				if ((cflag&1)!=0) ptr++;
				if ((cflag&4)!=0) parseForNull();
			}
			break;
			}
		case 0x11:
			if (skip) {
				System.out.println("FONT_DEF");
				parseForNull();
			}
			break;
		case 0x12: {
			if (skip) {
				System.out.println("EQN_PREFS");
		        boolean fc=true;
	            // Scans records without their payloads until a FULL size record (0x0a) is directly
	            // followed by a LINE or PILE type byte. ptr-- then puts that type byte back so
	            // that the next nextRecord call parses the line or pile in full.
	            while (fc) {
	              nextRecord(false);
	              if (!checkNext()) {
	            	  subType=0;
	            	  recType=18;
	            	  return null;
	              }
	              if (recType==0x0a) {
	            	  if (!checkNext()) {
	            		  subType=0;
	            		  recType=18;
	            		  return null;
	            	  }
	            	  nextRecord(false);
	            	  if (recType==0x01||recType==0x04) {
	            		  ptr--;
	  	        		subType=0;
	  	        		recType=18;
	            		  if (skip) System.out.println("OK");
	            		  return null;
	            	  }
	              }
	            }
			}
			break;
		}
		case 0x13:
			if (skip) {
				System.out.println("ENCODING_DEF");
				parseForNull();
			}
			return  null;
		default:
			if (!skip) return null;
	    	System.out.println("NOT IMPLEMENTED REC: "+recordType);
	    	// Types 0 to 99 that have no branch consume only their type byte. Other types read a
	    	// getUInt length and skip that many bytes; for example, length byte 0x0a skips 10.
	    	if (recordType<100&&recordType>=0) return  null;
	    	long ff=getUInt();
	    	ptr+=ff;
	    	break;
		}
	    return  null;
	}

	
	/**
	 * Returns an empty RowBox if no header is found. Otherwise it reads records until the first
	 * one that yields a box, adds that box to master (unpacked if recType is 1, or attached to a
	 * base if subType is 1), and then stops.
	 */
	public RowBox parseMT() {
		RowBox master=new RowBox();
    	if (getStart()) {
    		System.out.println("Found start");
    		int fc=0;
    		while (checkNext()) {
    			System.out.println("Starting interpreter");
    			MathBox n=nextRecord(true);
    			if (n!=null) {
    				if (recType==1) {
    					RowBox n1=(RowBox)n;
    					int n2l=n1.c.size();
    					for (int x=0;x<n2l;x++) {
    						MathBox nm=(MathBox)n1.c.remove(0);
    						if (!nm.isEmpty())
    							master.addChild(nm);
    					}
    					endct--;
    				} else if (subType==1&&master.c.size()>0)  {
    					MathBox lb=(MathBox)master.c.removeLast();
    					RowBox nr=new RowBox();
    					nr.addChild(lb);
    					LayoutBox nb=(LayoutBox)n;
    					nb.c.remove(0);
    					nb.c.add(0,nr);
    					master.addChild(n);
    				}
    				else master.addChild(n);
    				break;
    			}
    			// END records seen before any box are counted, and the seventh one ends the
    			// search.
    			if (recType==0) {
    				fc++;
    				if (fc>6) break;
    			}
    		}
     	}
		return master;
	}

}
