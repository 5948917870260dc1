/*
 * Loads dialog templates and images described in resource text files, keeping one ResourceModule
 * per module name in a static list, with five well-known names also cached in static fields.
 * loadModule resolves the name to a file path and returns the cached module or creates one.
 * getDialog then parses that file the first time a dialog is requested, building a Template of
 * Control objects and keeping it in the module's list. loadImage looks up already loaded
 * ImageResource entries first; failing that, it scans the file for an image line naming the entry,
 * loads the image from disk or the class path and registers it.
 */
package com.telvavex.mv.gui;

import com.telvavex.util.AddressUtils;
import com.telvavex.mv.gui.icon.IconFile;
import com.telvavex.mv.kernel.FileUtil;
import com.telvavex.mv.kernel.MainMvConf;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * A resource module: an '.rc' file from which dialog templates and
 * images are loaded.<br> Modules are cached by name; the modules
 * "local", "grp", "switch", "extdir" and "lan4" are also kept in
 * static fields.
 */


public class ResourceModule
{
   private static final Logger logger = Logger.getLogger(ResourceModule.class.getName());
   /**
    * Every module created by getOrCreate, searched linearly by name ignoring case; nothing in this
    * class removes entries.
    */
   private static final List modules = new ArrayList();

   /**
    * Each of these is set by loadModule the first time its matching base name loads. Later calls
    * for that name return the field without resolving the file again.
    */
   public static ResourceModule localModule;
   public static ResourceModule groupModule;
   private static ResourceModule switchModule;
   public static ResourceModule extdirModule;
   public static ResourceModule lan4Module;

   /**
    * Lower-cased base name of the module, as passed to getOrCreate.
    */
   public final String name;
   /**
    * Resolved path of the .rc file, reread on each dialog or image load.
    */
   public final String file;
   /**
    * Templates parsed so far, searched by name ignoring case before the file is read again.
    */
   private final List dialogs = new ArrayList();


   private ResourceModule(String name,String file)
   {
      this.name = name;
      this.file = file;
   }


/** Loads a module definition ('name.rc') for using its gui resources. */
static public ResourceModule load(String name)
{
   return loadModule(name, false);
}

   /** @param use_user also pass '@' + name when resolving the module file */
public static ResourceModule load(String name, boolean use_user)
{
	return loadModule(name, use_user);
}

public static ResourceModule loadModule(String name, boolean use_user)
{
	final String lowered;
	boolean isLocal=false;
	boolean isGroup=false;
	boolean isSwitch=false;
	boolean isExtdir=false;
	boolean isLan4=false;
	ResourceModule mod;
	String ufile=null;


	// The lower-cased base name keys both the static fields and the module list, while the full
	// name is still used to resolve the file.
	lowered= AddressUtils.baseName(name).toLowerCase();

	if (logger.isTraceEnabled())
		logger.trace(new StringBuilder().append("Loading '").append(name).append("' (").append(lowered).append(")").toString());
	// Each well-known name returns its cached module at once; otherwise its flag is set so the
	// module built below is stored in the field.
	if (lowered.equalsIgnoreCase("local"))
	{
		if (localModule != null)
			return localModule;
		isLocal=true;
	}
	if (lowered.equalsIgnoreCase("grp"))
	{
		if (groupModule != null)
			return groupModule;
		isGroup=true;
	}
	if (lowered.equalsIgnoreCase("switch"))
	{
		if (switchModule != null)
			return switchModule;
		isSwitch=true;
	}
	if (lowered.equalsIgnoreCase("extdir"))
	{
		if (extdirModule != null)
			return extdirModule;
		isExtdir=true;
	}
	if (lowered.equalsIgnoreCase("lan4"))
	{
		if (lan4Module != null)
			return lan4Module;
		isLan4=true;
	}
	// With use_user, '@' plus the name is passed to resolvePath as a further candidate.
	if(use_user)
		ufile="@"+name;
	String file=FileUtil.resolvePath(name, "rc", ufile);

	// A missing file yields null and nothing is cached, so a later call tries again.
	if (!FileUtil.fileExists(file))
	{
		logger.error(new StringBuilder().append("No file:").append(file).append(", cannot load module ").append(name).toString());
		return null;
	}
	// If a module with the same lowered name already exists, it is returned with its first file
	// path, even when this call resolved a different file.
	mod=getOrCreate(lowered, file);
	if (isLocal)
		 localModule=mod;
	if (isGroup)
		 groupModule=mod;
	if (isSwitch)
		 switchModule=mod;
	if (isExtdir)
		 extdirModule=mod;
	if (isLan4)
		 lan4Module=mod;

	return mod;
}

private static ResourceModule getOrCreate(String name, String file)
{
	ResourceModule m;
	int i;

	for(i=0;i<modules.size();i++)
	{
		m=(ResourceModule)modules.get(i);
		if (m.name.equalsIgnoreCase(name))
			return (m);
	}
	m=new ResourceModule(name, file);
	modules.add(m);

	return m;
}

/**
 * Used only in trace output; because it is static, it counts requests across all modules.
 */
private static int dialogRequests=0;

/** Returns the template for a dialog name, loading it
        from file if not already loaded.<br> If it cannot be
        found in the file null is returned. */
public final Template getDialog(String id)
{
	Template d;
	int i;

	if (logger.isTraceEnabled())
		logger.trace(new StringBuilder().append("Get dialog: ").append(id).append(" ").append(++dialogRequests).toString());

	for(i=0;i<dialogs.size();i++)
	{
		d=(Template)dialogs.get(i);
		if (d.name.equalsIgnoreCase(id))
		{
			return (d);
		}
	}
	// A dialog that fails to load is not cached, so each request for it rereads the file.
	d=loadDialog(id);
	if(d != null)
	{
		dialogs.add(d);
	}
	return d;
}

/** Loads a dialog with the name from the resource file. Returns null if the file or the dialog is not found. */
private Template loadDialog(String name)
{
	Template result;

	String s,id, prevS;
	String token;
	StringTokenizer st;
	int cid, curx, cury, curw, curh;
	ControlType ctype;
	ControlKind kind;
	int  horizAlignment;
	boolean bordered;
	boolean ownerDrawn;
	int quotesRemaining;
	String quotedText;



	if (logger.isTraceEnabled())
		logger.trace(new StringBuilder().append("Loading dialog ").append(name).toString());

	result=null;
	s=id=prevS=null;

	try
	{
		BufferedReader rdr;
		if( (rdr=FileUtil.openReader(this.file)) == null )
		{
			logger.error(new StringBuilder().append("File not found:").append(this.file).toString());
			return null;
		}

		String p;
outline:
		for(;;)
		{
			// A statement line read ahead by the joining loop below is held in prevS and handled
			// here as the next line.
			if (prevS != null)	/* poor man's lookahead */
			{
				s=prevS;
				prevS=null;
			}
			else
			{
				s=rdr.readLine();
				if (s!=null)		/* flatten tabulation to just a space */
				{
					s=s.replace('\t',' ');
				}
			}
			if (s==null) break outline;
			if (result==null)
			{
				/* find start of dialog */
				if (s.length()>=(name.length()+1) && s.indexOf(".ico")==-1 &&
					s.indexOf(".cur")==-1 && s.indexOf(".bmp")==-1 &&
					s.indexOf(".gif")==-1 &&
					s.substring(0,name.length()+1).equalsIgnoreCase(name+" "))
				{
					// For "ABOUT DIALOG DISCARDABLE 0, 0, 180, 90" the name is dropped, DIALOG
					// causes DISCARDABLE to be skipped, and the result is x=0, y=0, w=180, h=90.
					// With a type other than DIALOG, the DISCARDABLE check skips it instead.
					st=new StringTokenizer(s,", ");		// get tokens split by whitespace and commas
					st.nextToken();
					token=st.nextToken();
					if(token.equals("DIALOG"))
						st.nextToken();
					token=st.nextToken();
					if(token.equals("DISCARDABLE"))
						token=st.nextToken();
					curx=Integer.parseInt(token);		// This will throw an exception if an entry is corrupt
					cury=Integer.parseInt(st.nextToken());
					curw=Integer.parseInt(st.nextToken());
					curh=Integer.parseInt(st.nextToken());
					// The title stays as the application name plus "..." until a CAPTION line
					// replaces it.
					result=new Template(this,name,MainMvConf.appName+"...",curx,cury,curw,curh,false);
				}
			}
			else
			{
				// STYLE, FONT, BEGIN and system-menu lines create no control; a STYLE line without
				// WS_SYSMENU, WS_CAPTION and WS_MINIMIZEBOX marks the template resizable.
				if( s.startsWith("STYLE ") || s.startsWith("FONT ") || s.startsWith("BEGIN") ||
					s.indexOf("WS_SYSMENU") !=-1 )
				{
					if( s.startsWith("STYLE ") &&
						s.indexOf("WS_SYSMENU") ==-1 && s.indexOf("WS_CAPTION") ==-1 &&
						s.indexOf("WS_MINIMIZEBOX")==-1 )
						result.resizable=true;
				}
				else if( s.startsWith("CAPTION ") )
				{
					String title;
					try{

						// Switching the delimiter to the quote returns the text between the first
						// pair of quotes. If the line holds no quoted part, the next line is read
						// and its first quote-delimited token is used.
						st=new StringTokenizer(s,"\" ");
						title=st.nextToken("\"");
						title=st.nextToken();
					}
					catch(NoSuchElementException e)
					{
						s=rdr.readLine();		// caption text on the following line
						st=new StringTokenizer(s,"\"");
						title=st.nextToken();
					}
					result.title=title;
				}
				else
				{
					// END closes the dialog body and ends the scan.
					if (s.startsWith("END"))
					{
						break outline;
					}
					/* remaining statements are controls; join continuation lines */
ctrloop:
					for(;;)
					{
						// Lines that start no new control statement and are not END are appended
						// to s with no separator, so a statement split over lines is parsed as
						// one. p ends up holding the next statement line, or null at end of file.
						p=rdr.readLine();
						if(p!=null)
							p.split("\\s",1);
						if (p!=null)		/* flatten tabulation to just a space */
						{
							p=p.replace('\t',' ');
						}
						if(p==null) break;
						if( p.indexOf("CONTROL ")!=-1 ||
							p.indexOf("CTEXT ")!=-1 ||
							p.indexOf("LTEXT ")!=-1 ||
							p.indexOf("RTEXT ")!=-1 ||
							p.indexOf("PUSHBUTTON ")!=-1 ||
							p.indexOf("EDITTEXT ")!=-1 ||
							p.indexOf("COMBOBOX ")!=-1 ||
							p.indexOf("SCROLLBAR ")!=-1 ||
							p.indexOf("LISTBOX ")!=-1 ||
							p.indexOf("COMBOBOX")!=-1 ||
							p.indexOf("GROUPBOX ")!=-1 ||
							p.startsWith("END") )
							break ctrloop;
						else
							s += p;
					}
					if(logger.isTraceEnabled())
						logger.trace(new StringBuilder().append("Tmodule got command on '").append(p).append("'").toString());

					// When the file has ended, p is null, so the next pass reads null from the
					// reader and leaves the loop.
					prevS=p; 	/* put next line back */

					/* Now extract and set the control */
					st=new StringTokenizer(s," ");		// get the first token split by whitespace

					horizAlignment=1;
					bordered=false;
					ownerDrawn=false;
					quotesRemaining=0;
					quotedText=null;
					token=st.nextToken();
					// With a single doubled-quote pair the label is empty. With more pairs,
					// quotesRemaining starts at two and counts every further pair; the label loop
					// below appends that many more quote-delimited tokens.
					int pStartIndex=s.indexOf("\"\"");
					if(pStartIndex != -1)
					{
						int pEndIndex=s.indexOf("\"\"",pStartIndex+2);
						if(pEndIndex == -1)
						{				// control without a label
							quotedText="";
						}
						else
						{

							quotesRemaining=2;
							while((pEndIndex=s.indexOf("\"\"",pEndIndex+2))!=-1)
								quotesRemaining++;	// label contains embedded quotes
						}
					}

					// A statement whose keyword is unknown falls through without creating a
					// control, and the outer loop continues.
					if ((ctype=ControlType.str2Code(token)) != ControlType.NOSUCH)
					{
						if(logger.isTraceEnabled())
							logger.trace(new StringBuilder().append("Tmodule is command: '").append(token).append("'").toString());
						switch(ctype)
						{
							// Statements keyed BUTTON or END are skipped without creating a
							// control.
							case Button:
							case End:
								continue outline;
							case ListBox:
							case EditText:
							case Combobox:
							case Scrollbar:
								// These statements give the id straight after the keyword; for
								// "EDITTEXT 1001,10,10,50,14" id is "1001".
								id=st.nextToken(", ");
								break;
							default:
								// For a labelled statement such as LTEXT "Name:",1002,10,10,40,8,
								// the text before the quote is taken first, the label "Name:" is
								// read between quotes, and the next token, split at quote, comma
								// or space, replaces id with "1002". The coordinates below are
								// then 10, 10, 40 and 8.
								id=st.nextToken("\"");
								if (quotedText==null)
								{
									quotedText=st.nextToken("\"");
									while(quotesRemaining!=0 && st.hasMoreTokens())
									{
										quotedText+=st.nextToken("\"");
										--quotesRemaining;
									}
								}
								if (st.hasMoreTokens())
									id=st.nextToken("\", ");
								break;
						}
						if(id.equals("IDOK"))
							cid=1;
						else if(id.equals("IDCANCEL"))
							cid=2;
						else if(id.equals("IDHELP"))
							cid=998;
						else if(id.equals("IDC_STATIC"))
							cid=-1;
						else
						{
							// Any other symbolic id cannot be parsed, and the statement is dropped
							// without a control.
							try {
								cid=Integer.parseInt(id);
							}
							catch(NumberFormatException e)
							{
								// Ignore ids that are not numbers
								continue outline;
							}
						}

						// For CONTROL "Opt",1003,"Button",BS_AUTOCHECKBOX,10,20,60,10, the class
						// "Button" becomes ctype Button. The two comma-delimited skips consume the
						// closing quote and the style, and the CHECKBOX check below makes it a
						// checkbox.
						if( ctype == ControlType.Control)		// CONTROL statement: take the control class from it
						{
							token=st.nextToken("\", ");
							ctype=ControlType.str2Code(token);
							st.nextToken(",");
							st.nextToken(",");
						}

						curx=Integer.parseInt(st.nextToken(" ,"));
						cury=Integer.parseInt(st.nextToken());
						curw=Integer.parseInt(st.nextToken());
						curh=Integer.parseInt(st.nextToken());


						switch(ctype)
						{
							case PushButton:
							case Button:
								kind=ControlKind.BUTTON;
								// Style words are searched anywhere in the joined statement, so
								// any button line containing CHECKBOX becomes a checkbox.
								if(s.indexOf("CHECKBOX")!=-1)
									kind=ControlKind.CHECKBOX;
								else if(s.indexOf("RADIOBUTTON")!=-1)
									kind=ControlKind.RADIOBUTTON;
								break;
							case ListBox:
								kind=ControlKind.LIST;
								if(s.indexOf("LBS_OWNERDRAW")!=-1)
									ownerDrawn=true;
								if(s.indexOf("LBS_MULTIPLESEL")!=-1 ||
									s.indexOf("LBS_EXTENDEDSEL")!=-1)
									kind=ControlKind.LISTM;
								break;
							case EditText:
								kind=ControlKind.EDIT;
								if (s.indexOf("ES_MULTILINE")!=-1)
									kind=ControlKind.EDITM;
								else if (s.indexOf("ES_PASSWORD")!=-1)
									kind=ControlKind.EDITP;
								break;
							case Combobox:
								kind=ControlKind.COMBO;
								// Any combo box lacking CBS_DROPDOWNLIST is flagged ownerDrawn.
								if(s.indexOf("CBS_DROPDOWNLIST")==-1)
								{
									ownerDrawn=true;
								}
								break;
							case Scrollbar:
								kind=ControlKind.SCROLL;
								break;
							case GroupBox:
								kind=ControlKind.GROUP;
								break;
							default:
								kind=ControlKind.STATIC;
								// token still holds the keyword here, or the class name after
								// CONTROL. RTEXT gives alignment 2 and CTEXT gives 3, while LTEXT
								// and CONTROL statics keep 1.
								if(token.equalsIgnoreCase("RTEXT"))
									horizAlignment=2;
								else if(token.equalsIgnoreCase("CTEXT"))
									horizAlignment=3;
								if( quotedText != null )
								{
									if((quotedText.indexOf("\\n"))!=-1)		// line breaks in labels become html
									{
										quotedText="<html>"+AddressUtils.replaceAll(quotedText,"\\n","<br>")+"</html>";
									}
								}
						}

						// Any occurrence of BORDER counts, including WS_BORDER.
						if(s.indexOf("BORDER")!=-1)
							bordered=true;

						Control cc = new Control(kind,cid,curx,cury,curw,curh,quotedText,bordered,horizAlignment,ownerDrawn);

						// Controls are added in file order, and sortByArea is applied once the
						// template is complete.
						result.controls.add(cc);
						continue outline;
					}
				}
			}
		}
		rdr.close();
	}
	catch (FileNotFoundException e)
	{
		// File and access errors are logged and shown to the user, while other I/O errors are only
		// logged; in each case any template built so far is still sorted and returned.
		logger.warn(new StringBuilder().append("file not found:").append(this.file).toString(),e);
		MainMvConf.showMessage(new StringBuilder().append("file not found:").append(this.file).toString());
	}
	catch (AccessControlException e)
	{
		logger.warn(new StringBuilder().append("file not accessible:").append(this.file).toString(),e);
		MainMvConf.showMessage(new StringBuilder().append("file not found:").append(this.file).toString());
	}
	catch (IOException e)
	{
		logger.error(new StringBuilder().append("I/O Exception:").append(this.file).toString(),e);
	}

	if(result != null)
		result.sortByArea();

	return (result);
}

public final Image getImage2(String name, ImageObserver ifx)
{
	return loadImage(name, ifx, false, null);
}

/**
 * When given, out must have at least one slot; it receives the ImageResource found or created, or
 * null.
 */
public final Image loadImage(String name, ImageObserver ifx, boolean isIcon, ImageResource[] out)
{
	ButtonImage req=null;
	if (out != null) out[0]=null;

	/* look up resource already in memory */
	if (ifx instanceof ButtonImage)
	{
	    req=(ButtonImage)ifx;
	    ImageResource lu = ImageResource.lookup(name, req.pending, isIcon);
	    if(lu != null)
	    {
		if (out != null) out[0]=lu;
		return lu.getImage();
	    }
	}
	ImageResource lu= ImageResource.lookup(name, isIcon);
	if(lu != null)
	{
	    if (out != null) out[0]=lu;
	    return lu.getImage();
	    }

	/* resource not in memory: find the image entry in the rc file */
	BufferedReader[] test = new BufferedReader[1];
	String filename = null;
	BufferedReader rr;
	if( (rr=FileUtil.openReader(this.file,null,"r",false)) == null )
	{
		return null;
	}
	test[0]=rr;
	String bmpname=name+" ";
	String d;
	int fcaret, lcaret;
	String line;
	while((line=FileUtil.readContinuedLine(test, this.file)) != null)
	{
		d=line.replace('\t',' ');
		if(d.length()==0) continue;
		fcaret=0;
		lcaret=0;
		// A line matches when it holds the name plus a space, as given or upper-cased, together
		// with an extension of the requested sort. The file name runs from the first quote to the
		// extension and is always given a .gif or .ico ending; LOGO BITMAP "img\logo.bmp" looked
		// up as LOGO gives img\logo.gif.
		if( d.indexOf(bmpname) != -1 || d.indexOf(bmpname.toUpperCase()) != -1 )
			if( !isIcon && ((fcaret=d.indexOf(".gif")) != -1 || (fcaret=d.indexOf(".GIF")) != -1 || (fcaret=d.indexOf(".bmp")) != -1 || (fcaret=d.indexOf(".BMP")) != -1 ) ||
			    isIcon && ((fcaret=d.indexOf(".ico")) != -1 || (fcaret=d.indexOf(".ICO")) != -1) )
				if( (lcaret=d.indexOf('\"')) != -1 )
				{
					if(!isIcon)
						filename=d.substring(lcaret+1,fcaret)+".gif";
					else
						filename=d.substring(lcaret+1,fcaret)+".ico";
					break;
				}
	}
	if( test[0] != null )
	{
		FileUtil.closeQuietly(test[0]);
		test[0]=null;
	}
	if( filename == null)
	{
		return null;
	}
	// The image path is built from the .rc file's directory, taken up to the last slash or,
	// failing that, the last backslash.
	int last_sep;
	String fullname=this.file;
	if ((last_sep=fullname.lastIndexOf('/')) == -1)
		last_sep = fullname.lastIndexOf('\\');
	if(last_sep==-1)
		last_sep=fullname.length()-1;
	if(last_sep != -1)
		fullname=fullname.substring(0,last_sep+1)+filename;

	// The final path is lower-cased and uses forward slashes, so Res\Img\Logo.gif becomes
	// res/img/logo.gif; this form is checked, loaded and stored.
	String lastname=fullname;
	lastname=lastname.toLowerCase();
	lastname=lastname.replace('\\','/');

	// Outside embedded mode the file must exist on disk. In embedded mode it must be found as a
	// class-path resource through the class of MainMvConf.resources, with a leading slash added.
	if(!MainMvConf.embedded)
	   if(!new File(lastname).exists())
	   {
		logger.error(new StringBuilder().append("No image file: ").append(lastname).toString());
		return null;
	   }
	   else;
	else
	   if(MainMvConf.resources.getClass().getResource(FileUtil.withLeadingSlash(lastname)) == null)
	   {
		logger.error(new StringBuilder().append("No image file: ").append(lastname).toString());
		return null;
	   }

	Image i=null;
	if(!MainMvConf.embedded)
	{
	  if(!isIcon)
	    i=Toolkit.getDefaultToolkit().getImage(lastname);
	  else
	    try {
	    	// Only the first image held by the icon file is used.
	    	i=(Image) new IconFile(lastname).getImages().get(0);
	    } catch (IOException e) {
			logger.error(new StringBuilder().append("Cannot load icon ").append(name).append("from file").append(lastname).toString());
	    }
	}
	else
	{
	   // Embedded images load through this class's loader by the relative path.
	   ClassLoader l = getClass().getClassLoader();
	   if(!isIcon)

	     i=Toolkit.getDefaultToolkit().getImage(l.getResource(lastname));
	   else
	      try {
	     	i=(Image) new IconFile(l.getResource(lastname)).getImages().get(0);
	      } catch (IOException e) {
	         logger.error(new StringBuilder().append("Cannot load icon ").append(name).append("from resource").append(lastname).toString());
	      }
	}
	if(i==null)
	{
		logger.error(new StringBuilder().append("Cannot load image ").append(name).append(" from file").append(lastname).toString());
		return null;
	}
	// New entries go to the ButtonImage's pending list when the observer is one, otherwise to the
	// global list, so the lookups above find them next time. prepareImage starts loading and
	// reports progress to ifx.
	lu = new ImageResource(name, i, isIcon, lastname);
	if (req != null) req.pending.add(lu);
	else ImageResource.loaded.add(lu);
	Toolkit.getDefaultToolkit().prepareImage(i,-1,-1,ifx);
	if (out != null) out[0]=lu;
	return i;
}

}
