/*
 * Keeps the program's user accounts, its two slot passwords and its user groups in static state,
 * loads them from the "password" data file and writes them back, and logs users in for the local
 * UI or for a web client. loadAccounts fills the passwordSlots, accounts and userGroups vectors;
 * initLogin, selectUser and authenticate then read those vectors. savePasswordFile writes the same
 * state in the order loadAccounts expects, with a checksum over the slot passwords so that a
 * changed file can be detected. Passwords are stored scrambled by a salted table lookup and
 * compared in scrambled form. A separate pair of helpers stores and restores the SQL root password
 * in the "sqlfile" data file.
 */
package com.telvavex.mv.kernel;

import com.telvavex.mv.gui.MapPage;
import com.telvavex.mv.gui.SqlManager;
import com.telvavex.mv.gui.SqlType;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.logging.ServiceRouter;
import com.telvavex.mv.session.WebClient;
import com.telvavex.util.AddressUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.math.BigInteger;
import java.sql.Statement;
import java.util.Vector;

import org.apache.log4j.Logger;

 public class UserAuthManager {
    private static final Logger log = Logger.getLogger(UserAuthManager.class.getName());
    /**
     * Stays null until a login or loadAccounts sets it; getUserLevel and setUserLevel dereference
     * it for local windows, so they need a login first.
     */
    public static UserAccount currentUser = null; // current user of the local UI
    public static int currentLevel = 0; // level of the current user
    /**
     * Each holder carries level (0 means no password is required for that slot), salt and the
     * scrambled password; the checksum is computed only from these two entries.
     */
    public static ValueHolder[] passwordSlots=new ValueHolder[2]; //supervisor and view level passwords from the password file
    /**
     * Holds UserAccount objects in file order; lookups by name are case-insensitive and return the
     * first match.
     */
    public static Vector accounts = new Vector(1,1); //accounts from the password file
    /**
     * Holds UserGroup objects; loadAccounts always puts the "None" group first.
     */
    public static Vector userGroups = new Vector(1,1);
    /**
     * Set to 1 by loadAccounts when any account carries a SYSUCLP parameter, and never cleared
     * here.
     */
    public static byte sysUclpFlag = 0;
    public static byte windowsAuthMode = 0; //non-zero: Windows authentication instead of the local password check
    public static String domain = ".";//local domain for windows authentication

//------------------------------------------------------------------------
    public static void initLogin()
    {
        // Chooses the local user without a dialog when possible: in guest or auto-supervisor mode
        // it picks the SUPERVISOR account, and if either slot needs no password it picks the
        // account holding that slot's password. In every other case, including a failed load, it
        // opens the login dialog.
        int i;
        UserAccount acc;

        currentLevel = 0;
        MainMvConf.prepareLogin();

        // loadAccounts writes into passwordSlots[0] and [1] directly, so both holders must exist
        // before it runs.
        for (i = 0; i < 2; i++) {
            if(passwordSlots[i] == null)
                passwordSlots[i] = new ValueHolder();
        }

        //get list of usr passwords from file (if exists)
        if (UserAuthManager.loadAccounts("C") == true) {//from file
            // When loadAccounts returns true the accounts vector is never empty, so currentUser is
            // non-null after this loop; with no SUPERVISOR entry it ends on the last account.
            if (MainMvConf.guestMode || MainMvConf.autoSupervisorLogin) {
                //find Supervisor
                for (i = 0; i < accounts.size(); i++) {
                    acc = (UserAccount) accounts.elementAt(i);
                    currentUser = acc;
                    if (acc.userName.equals("SUPERVISOR")) {
                        break;
                    }
                }
                // The level comes from the chosen account's slot, not from the loop index.
                currentLevel = currentUser.slot;
                MainMvConf.loginCompleted();
                return;
            }

            // guestMode already returned above, so in practice only a slot whose level is 0 (no
            // password required) leads to an automatic login.
            for (i = 0; i < 2; i++) {
                if((passwordSlots[i].level == 0) ||
                   (MainMvConf.guestMode))
                {
                    // Overwritten a few lines below by the matched account's slot; if no account
                    // holds the slot password, the last account is used.
                    currentLevel = i + 1;
                    for (int k = 0; k < accounts.size(); k++) {
                        acc = (UserAccount) accounts.elementAt(k);
                        currentUser = acc;
                        if (acc.password.equals(passwordSlots[i].password)) {
                            break;
                        }
                    }
                    currentLevel = currentUser.slot;
                    MainMvConf.loginCompleted();
                    return;
                }
            }
        }

        // Reached when the file could not be loaded or both slots require a password; the dialog
        // finishes the login through selectUser or selectUserFor.
        new CtrlWindow("DLG_LOGIN", "@local\\login", MainMvConf.rootWindow, null, null, 0, null, null, 0, null, null);
    }

//------------------------------------------------------------------------
    // makes userName the user of the local UI; the first login starts the program
    public static void selectUser(String userName, UserAccount acc) {
        // A given acc is used as is; only when it is null is the name looked up. With no account
        // at all the call does nothing and loginCompleted is not called.
        if(acc == null && userName != null)
            acc = findAccount(userName);
        if(acc == null)
            return;
        currentUser = acc;
        currentLevel = acc.slot;
        MainMvConf.loginCompleted();
    }

//------------------------------------------------------------------------
    // logs userName in for the window: a web client's window gets its own user, a local one the UI's
    public static void selectUserFor(String userName, CtrlWindow win) {
        // An unknown name leaves both the window's user and the local user unchanged.
        UserAccount acc = findAccount(userName);
        if(acc == null)
            return;
        if(win != null && win.linked != null)
            win.linked.user = acc;
        else
            selectUser(userName, acc);
    }

    /**
     * A web client's window uses its own logged-in user; every other window, and a web window
     * before its login, uses the local user.
     */
    public static UserAccount resolveUser(CtrlWindow win) {
    	UserAccount user;
    	if (win.linked != null && win.linked.user != null) {
			user = win.linked.user;
        }
    	else {
			user = currentUser;
        }
    	return user;
    }
    
    
//------------------------------------------------------------------------
    static int getUserLevel(CtrlWindow win)//to allow Remote usage
    {
        // For an unresolved local user (currentUser null) this dereference fails, so a login must
        // have happened first.
        UserAccount acc = resolveUser(win);
        return acc.slot;
    }
//------------------------------------------------------------------------
    static void setUserLevel(CtrlWindow win, int lev)//to allow Remote usage
    {
        // The same resolution as resolveUser; only a local change also updates currentLevel, so a
        // web client's level never touches the local UI state.
        UserAccount acc;
        if (win.linked != null && win.linked.user != null) {
            acc = win.linked.user;
        }
        else {
            acc = currentUser;
            currentLevel = lev;
        }
        acc.slot = lev;
    }

//------------------------------------------------------------------------
    static public boolean requireSupervisor(CtrlWindow win) {
        // Level 1 is the supervisor level; guest mode grants it to everyone.
        if(MainMvConf.guestMode)
            return true;

        int uclp = getUserLevel(win);
        if(uclp == 1)
            return true;

        // A web client has no Options menu, so only the local message tells the user where to log
        // in.
        if(win.linked != null)
            win.view.showMessage("Regular \"User\" is not allowed to do this operation\nLogin as \"Supervisor\"");
        else
            win.view.showMessage("Regular \"User\" is not allowed to do this operation\nLogin as \"Supervisor\" via Options-Login");
        return false;
    }
//------------------------------------------------------------------------
    static boolean loadAccounts(String dur_no_show)
    {
        // Parses the password file in a fixed order: an optional "uw= dom=" header, the checksum,
        // two slot lines, then account lines with their USERPARAM lines and USERGROUP lines. It
        // returns false on a read error, and also on a checksum mismatch unless the argument
        // starts with 'S'. An 'S' first character restores default slot passwords and saves the
        // file instead.
        int i, level;
        long checksum;
        BufferedReader r;
        String s, uservar, curname="";
        UserAccount acc = null;

        // Cleared before the guest check, so guest mode always ends with exactly one account.
        accounts.setSize(0);

        if (MainMvConf.guestMode) { //guest mode: fixed supervisor account
            acc = new UserAccount(1, 0, "SUPERVISOR", "some", "NO", 0, "None");
            accounts.add(acc);
            return true;
        }

        // If the main file cannot be opened, a pending "passwreq" file is promoted to "password"
        // and then deleted; if neither file exists, or the copy fails, the program exits.
        r = FileUtil.openReader("password", "def", false, "@data");
        if (r == null) {
            String src, dst;
            //check whether temporary password file exists and replace main pwd-file with temp file
            src = FileUtil.resolvePath("@data\\passwreq", "def");
            dst = FileUtil.resolvePath("@data\\password", "def");
            File file = new File(src);
            if (file.exists()) {
                if (FileUtil.copyFile(src, dst, false, MainMvConf.embedded) == false) {
                    log.fatal("problems with password DB, access denied 1!!!");
                    System.exit(0);
                }
                r = FileUtil.openReader("password", "def", false, "@data");
                file.delete();
            }
            else {
                log.fatal("problems with password DB, access denied 2!!!");
                System.exit(0);
            }

            r = FileUtil.openReader("password", "def", false, "@data");
        }

        BufferedReader[] readers = new BufferedReader[1];
        readers[0] = r;
        // The resolved path is passed to each readContinuedLine call together with the reader
        // array.
        s = FileUtil.resolvePath("password", "def", "@data");

		try {
            String sLine = FileUtil.readContinuedLine(readers, s);
            Vector vals = new Vector();
            int index;
            // A header line supplies the authentication mode and optional domain; the checksum
            // then sits on the next line and is scanned straight from the reader. Without a
            // header, the first line itself is the checksum.
            if(sLine != null && (index = sLine.indexOf("uw=")) != -1) {
            	vals.setSize(0);
                try { com.text.format.Formatter.scan(sLine.substring(index + 3), "%d", vals); } catch(IOException e) {};
                windowsAuthMode = (byte)((Integer)vals.elementAt(0)).intValue();
				if((index = sLine.indexOf("dom=")) != -1) {
                	vals.setSize(0);
                    try { com.text.format.Formatter.scan(sLine.substring(index + 4), "%s", vals); } catch(IOException e) {};
                    domain = (String)vals.elementAt(0);
                }

                vals.setSize(0);
           	    com.text.format.Formatter.scan(r, "%ld", vals);
				checksum = ((BigInteger)vals.elementAt(0)).longValue();
            } else {
                if(sLine == null || sLine.equals("")) {
                    // An empty or missing first line reaches the catch below and makes the load
                    // return false.
                    throw new IOException();
                }
                vals.setSize(0);
           	 	com.text.format.Formatter.scan(sLine, "%ld", vals); //checksum
				checksum = ((BigInteger)vals.elementAt(0)).longValue();
            }

			// Exactly two slot lines follow the checksum; the leading slot number is read but not
			// stored, and "-" stands for an empty password, the same marker savePasswordFile
			// writes.
			for (i = 0; i < 2; i++) {
            	vals.setSize(0);
            	com.text.format.Formatter.scan(r, "%d: required = %d, salt = %d,  password = %s", vals);
            	level = ((Integer)vals.elementAt(0)).intValue();
            	passwordSlots[i].level = (byte)((Integer)vals.elementAt(1)).intValue();
            	passwordSlots[i].salt = ((Integer)vals.elementAt(2)).intValue();
            	passwordSlots[i].password = (String)vals.elementAt(3);
            	if (passwordSlots[i].password.equals("-")) {
                	passwordSlots[i].password = "";
                }
            }

			// Only the name is kept, so that currentUser can be pointed at the freshly loaded
			// object with the same name (compared case-insensitively) rather than at the discarded
			// old one.
			if(currentUser != null) {
				curname = currentUser.userName;
			}

			acc = null;
			accounts.setSize(0);
            userGroups.setSize(0);

            //add 'none' group to list
            userGroups.add(new UserGroup("None"));
            // Lines starting with '/', space or ';' are comments. USERPARAM lines attach to the
            // most recently read account, and USERGROUP lines update a group that already exists.
            // Any other line with fewer than four fields ends the parse.
            do {
            	sLine = FileUtil.readContinuedLine(readers, s);
                if(sLine == null) {
                	break;
                }

            	if(sLine.length() == 0) {
                    continue;
            	}

            	i = sLine.charAt(0);
            	if(i == '/' || i == ' ' || i == ';') {
                    continue;
                }

                //'userparam'
            	if(sLine.startsWith("USERPARAM") == true) {
                	// Drops one trailing newline so that the last tab-separated value does not
                	// include it.
                	int len = sLine.length();
                	if(sLine.charAt(len-1) == '\n') {
                		sLine = sLine.substring(0, len-1);
                    }
                	String[] arr;
                	// A USERPARAM line before any account line has no owner and is ignored.
                	if(acc != null && (arr = AddressUtils.splitFields('\t', sLine, 3)) != null && arr.length >= 3) {
                    	acc.setAttribute(arr[1], arr[2], false, false);
                    	if(arr[1].equals("SYSUCLP") && sysUclpFlag == 0) {
                    		sysUclpFlag = 1;
                    	}
                	}
                    continue;
                }

                //'user group'
            	if(sLine.startsWith("USERGROUP") == true) {
                	int len = sLine.length();
                	if(sLine.charAt(len-1) == '\n') {
                		sLine = sLine.substring(0, len-1);
                    }
                	String[] arr;
                	if((arr = AddressUtils.splitFields('\t', sLine, 3)) != null && arr.length >= 3) {
                        //let's find existing group
                        UserGroup existingGroup = UserAuthManager.findGroup(arr[1]);
                        // Only groups already in userGroups can be updated here; at this point the
                        // list holds just "None" plus whatever the account constructors may add.
                        // Unknown names are skipped.
                        if(existingGroup == null) {
                            continue;
                        }
                        vals.setSize(0);
                        com.text.format.Formatter.scan(arr[2], "%d", vals);
                        existingGroup.state = (byte)((Integer)vals.elementAt(0)).intValue();
                	}
                    continue;
                }

               if(i == '\t' ||
                   i == '\r' ||
                   i == '\n') {
                    continue;
                }


            	vals.setSize(0);
            	// Fields are slot, name, encoding, password, date, level and group names, matching
            	// what savePasswordFile writes (acc.slot first, acc.level sixth).
            	com.text.format.Formatter.scan(sLine, "%d %s %d %s %s %d %s", vals);

            	int n = vals.size();
            	if (n < 4) {
                	break;
                }

            	level = ((Integer)vals.elementAt(0)).intValue();
            	uservar = (String)vals.elementAt(1);
            	int encoding = ((Integer)vals.elementAt(2)).intValue();
            	String pwd = (String)vals.elementAt(3);
            	String dat, grpnames;
            	int uclp;
            	// Older four- or five-field lines default to date "NO" and level 1; lines without
            	// a group field default to the "None" group.
            	if (n < 6) {
                	dat = "NO";
                    uclp = 1;
                }
            	else {
                	dat = (String)vals.elementAt(4);
                	uclp = ((Integer)vals.elementAt(5)).intValue();
                }
            	if (n < 7) {
                	grpnames = "None";
                }
            	else {
                	grpnames = (String)vals.elementAt(6);
					// Group names are stored with 0x01 in place of spaces, so the whole list scans
					// as one %s token; here the spaces are restored.
					grpnames = grpnames.replace((char)0x01, ' ');
                }

            	if(pwd.equals("-"))
                	pwd = "";

				acc = new UserAccount(level, encoding, uservar, pwd, dat, uclp, grpnames);
				accounts.add(acc);
				if(curname.equalsIgnoreCase(acc.userName))
					currentUser = acc;
                //load the map configuration of this account
                loadUserConfig(acc.userName, acc);
            } while(true);

            // A file without account lines still yields one SUPERVISOR account built from slot 0,
            // so callers can rely on a non-empty list.
            if(accounts.size() == 0) {
			   	acc = new UserAccount(1, passwordSlots[0].salt, "SUPERVISOR", passwordSlots[0].password,"NO", 1, "None");
			   	accounts.add(acc);
			   	currentUser = acc;
            }
            FileUtil.closeQuietly(r);
        }
        catch (IOException e)  { MainMvConf.showMessage("could not read password file, corrupted?"); return false; }

		// Example: slot 0 with password "ab", level 1 and salt 0 gives 97*1*3*3 + 98*2*3*3 = 873 +
		// 1764 = 2637, and slot 1 then continues with index 3. Any other stored value counts as
		// tampering.
		if(checksum != computePasswordChecksum())	{//stored checksum does not match: restore default passwords
			log.warn("password file is corrupted:");

			// initLogin passes "C", so a mismatch at startup makes the load fail and the login
			// dialog opens.
			if(dur_no_show.charAt(0) == 'S') {
            	currentLevel = 2;
            	passwordSlots[0].level = 1;
		   		passwordSlots[0].salt = 0;
		   		passwordSlots[0].password = "<qR!8J}<Q8";
		   		passwordSlots[1].level = 1;
		   		passwordSlots[1].salt = 5;
		   		passwordSlots[1].password = "[>*D";
           		// Writing right away stores a checksum that matches the restored slots, so the
           		// next load passes.
           		savePasswordFile();
			}
            else {
				return false;
            }
		}

        return true;
    }
//------------------------------------------------------------------------
    public static void savePasswordFile() {
        // Writes the whole state in the layout loadAccounts parses: header, freshly computed
        // checksum, two slot lines, each account followed by its USERPARAM lines, then all
        // USERGROUP lines. A write error shows a message, and the file may then be left partly
        // written.
        Writer w;
        String passwd;
        int i, k;
        int uclp;

		try {
			w = FileUtil.openWriter("password", "def", "w", true, "@data");

            com.text.format.Formatter.print(w, "uw=%d dom=%s\r\n", Byte.valueOf(windowsAuthMode), domain);
		    // The checksum is always recomputed from the current slots, so any change to a slot
		    // password must be followed by this save to keep the file loadable.
		    long pwdchk = computePasswordChecksum();
            com.text.format.Formatter.print(w, "%ld\r\n", new Object[] { new BigInteger(pwdchk+"") });

		    for(i = 0; i < 2; i++) {
                // Empty passwords are written as "-" because the reader scans a %s token, which an
                // empty value would not yield.
                if((passwd = passwordSlots[i].password) == null || passwd.equals("")) {
                    passwd = "-";
                }

            	com.text.format.Formatter.print(w, "%d: required = %d, salt = %d,  password = %s\r\n", Integer.valueOf(i), Byte.valueOf(passwordSlots[i].level), Integer.valueOf(passwordSlots[i].salt), passwd);
            }

        	for(i = 0; i < accounts.size(); i++) {
            	UserAccount acc = (UserAccount)accounts.elementAt(i);
            	if((passwd = acc.password) == null || passwd.equals("")) {
                	passwd = "-";
                }
            	uclp = acc.level;
            	String usergroups = acc.getGroupNames();
            	// Spaces in the group list become 0x01 so the list stays one token; loadAccounts
            	// reverses this.
            	String tempbuff = usergroups.replace(' ', (char)0x01);

            	com.text.format.Formatter.print(w, "%d %s %d ", Integer.valueOf(acc.slot), acc.userName, Integer.valueOf(acc.encoding));
            	com.text.format.Formatter.print(w, "%s %s %d %s\r\n", passwd, acc.description, Integer.valueOf(uclp), tempbuff);

				// Parameters follow their account so that the reader, which attaches USERPARAM to
				// the last account read, gets them back on the right account.
				for(k = 0; k < acc.attributes.size(); k++) {
            		KeyValue keyval = (KeyValue)acc.attributes.elementAt(k);
                	com.text.format.Formatter.print(w, "USERPARAM\t%s\t%s\r\n", keyval.key, keyval.value);
            	}
            }

            for(i = 0; i < userGroups.size(); i++) {
                UserGroup userGroup = (UserGroup)userGroups.elementAt(i);
                com.text.format.Formatter.print(w, "USERGROUP\t%s\t%d\r\n", userGroup.name, Byte.valueOf(userGroup.state));
            }

            FileUtil.closeQuietly(w);
        }
        catch (IOException e)  { MainMvConf.showMessage("cannot write to password.def"); return; }
        return;
    }

    //---------------------------------
    static int scramblePassword(String pwtyped, StringBuffer pwscrambled, int salt, boolean seed)
    {
        //case-insensitive
        final String scrambleTable = new String("-HUL0k1%^a6:FG/BX@]xg tepTVWMNz2w_b;,o&CAlOy457s|'In(\"\\Pvuf9S.r)mZ{3h!cdE}*KY?#QR`8<+qJD>j[$=i");

        // Maps each lowercased character from ' ' to '}' to a table character at (code - 32 + k2)
        // modulo the table length; for example 'a' with k2 7 gives index 72. k2 is seedTable[salt]
        // when seed is true, so salt must then be 0 to 9, and is the salt itself otherwise. It
        // returns k2, or -1 on the first character outside that range, with the buffer then
        // holding only the characters before it.
        final int SEEDMAX = 10;
        int[] seedTable = new int[SEEDMAX] ;
        seedTable[0] = 7;
        seedTable[1] = 2;
        seedTable[2] = 3;
        seedTable[3] = 9;
        seedTable[4] = 5;
        seedTable[5] = 1;
        seedTable[6] = 4;
        seedTable[7] = 8;
        seedTable[8] = 6;
        seedTable[9] = 0;

        int i=0;
        int n, k2;
        char ch;
        // Lowercasing makes password checks case-insensitive, because authenticate scrambles the
        // typed text the same way before comparing.
        String sNormal = new String(pwtyped.toLowerCase());

        if(seed == true) {
            k2 = seedTable[salt];
        } else {
            k2 = salt;
        }

        pwscrambled.setLength(0);

        while(i < sNormal.length()) {
            ch = sNormal.charAt(i);
            if(ch < ' ' || ch > '}') {
                return -1;
            }
            n = ch - ' ';
            n += k2;
            if(i >= pwscrambled.length()) {
                pwscrambled.setLength(i+1);
            }
            pwscrambled.setCharAt(i, scrambleTable.charAt(n % (scrambleTable.length())));
			ch = pwscrambled.charAt(i);
			// Space and control characters in the output are replaced by '_', so the scrambled
			// password never contains them and stays one token in the password file.
			if(ch == 0x7 ||
				ch == 0x8 ||
				ch == 0xc ||
				ch == 0xa ||
				ch == 0xd ||
				ch == 0x9 ||
				ch == 0xb ||
				ch == 0x20 ||
				ch == 0x0 ||
				ch == 0xff) {
                pwscrambled.setCharAt(i, '_');
            }
            i++;
        }
        return k2;
    }

    static boolean hasEnoughChars(String pwd, int minChars, String allowedChars) {
        int dupCount = 0;
        int charCount = allowedChars.length();

        for(int i = 0; i < charCount; i++) {
	        char c = allowedChars.charAt(i);
            int index = 0;
	        while(true) {
		        index = pwd.indexOf(c);
                if(index == -1) {
			        break;
                }
		        dupCount++;
                if(dupCount >= minChars) {
                 	return true;
                }
            }
        }
        return false;
    }


//reverse shift encoding
    private static String shiftReverse(String clearStr) {
        // Reverses the string and adds each output position to its character; for example "abc"
        // becomes 'c'+0, 'b'+1, 'a'+2, which is "ccc".
        String resultString = "";
        int strLen = clearStr.length();

        for(int i = 0; i < strLen; ++i) {
            char target = clearStr.charAt(strLen - 1 - i);
            target += i;
            resultString += target;
        }
        return resultString;

    }

//reverse unshift encoding needs the data written by shiftReverse encoding
    private static String unshiftReverse(String scrambledStr) {
        // Undoes shiftReverse by reversing again and subtracting each character's original
        // position; for example "ccc" gives 'c'-2, 'c'-1, 'c'-0, which is "abc".
        String unscrambledStr = "";
        int strLen = scrambledStr.length();

        for(int j = 0; j < strLen; ++j) {
            char target = scrambledStr.charAt(strLen - 1 - j);
            target -= strLen - 1 - j;
            unscrambledStr += target;
        }
        return unscrambledStr;
    }


    /**
     * Caches the SQL password after the first lookup; this marker value means nothing has been
     * resolved yet.
     */
    private static String sqlPassword = "sql_pass_not_init"; //start with default
    /**
     * Despite its name the method returns the SQL password. PostgreSQL always gets a fixed value,
     * and a missing "sqlfile" gives the default. Otherwise the file's comma-separated character
     * codes are decoded with unshiftReverse.
     */
    public static String getSqlUsername(SqlType sqlType) {
        if(!sqlPassword.equals("sql_pass_not_init"))
        	return sqlPassword;

        if(sqlType == SqlType.SQL_PGSQL) {
        	sqlPassword = "postgres";
            return sqlPassword;
        }

    	BufferedReader rdr = FileUtil.openReader("sqlfile", "def", false, "@data");
    	if(rdr == null) {
        	sqlPassword = "mysqlnms";
	    	return sqlPassword;
    	}
        Vector vector = new Vector();
        String str = "";
    	// Reads one "%d," number per pass until a scan yields nothing or throws; for example
    	// "99,99,99," builds "ccc", which unshiftReverse turns into "abc".
    	while(true) {
        	vector.setSize(0);
    		try {
        		com.text.format.Formatter.scan(rdr, "%d,", vector);
            }
            catch(IOException e) {
                break;
            }
        	if(vector.size() > 0) {
            	str += (char)((Integer)vector.elementAt(0)).intValue();
            }
            else
            	break;
        }

		if(rdr != null) {
	        try { rdr.close(); } catch(IOException e1) {}
        }

        sqlPassword = unshiftReverse(str);
	    return sqlPassword;
    }

    /**
     * An empty argument selects the default password. The password is changed on the MySQL server
     * first, and only after all three statements succeed is it cached and written to "sqlfile".
     */
    public static void changeSqlPassword(String pass, CtrlWindow wnd) {
        String pwc = new String(pass);
        if(pwc.equals(""))
	    	pwc = "mysqlnms";
		String scrambled = shiftReverse(pwc);
		String back = unshiftReverse(scrambled);
		boolean ok = true;
        // The round trip fails when adding positions pushes a character past the char range and it
        // wraps, so such a password could not be read back from the file.
        if(!pwc.equals(back)) {
        	if(log.isInfoEnabled()) {
        		log.info("new SQL password does not survive the encoding round trip");
        	}
        	MainMvConf.showMessage("bad new password, try another combination");
			return;
        }
        // escape the password for the double-quoted SQL literal
        String quoted = pwc.replace("\\", "\\\\").replace("\"", "\\\"");
        // Each statement runs only when the one before returned a statement; a null result at any
        // step marks the whole change as failed.
        Statement statement = SqlManager.execute2("use mysql", true, null, wnd);
		if(statement != null) {
	        SqlManager.closeStatement(statement);
	        statement = SqlManager.execute2("update user set password=PASSWORD("+ "\""+ quoted + "\")" + " where User='root'", true, null, wnd);
			if(statement != null) {
            	SqlManager.closeStatement(statement);
            	statement = SqlManager.execute2("flush privileges", true, null, wnd);
				if(statement != null) {
                	SqlManager.closeStatement(statement);
                }
                else
                	ok = false;
            }
            else
           		ok = false;
        }
    	else
        	ok = false;

        if(ok == true) {
        	AlarmManager.logAlarmWithSeverity("SQL Data Base Password changed", 8, 2);
			sqlPassword = pwc;
			MainMvConf.showNotice("success", "SQL password changed");
        	// The file holds the decimal code of each shifted character followed by a comma, for
        	// example "99,99,99," for "ccc", which is the layout getSqlUsername scans.
        	scrambled = shiftReverse(sqlPassword);

            Writer w;
            try  {
                w = FileUtil.openWriter("sqlfile", "def", "w", true, "@data");
	            if(w != null) {
                    int i;
		            int end = scrambled.length();
	                StringBuilder sb;
	                sb = new StringBuilder((end << 1) + 2);
	                for(i = 0; i < end; i++) {
	                	char chx = scrambled.charAt(i);
	                	sb.append((int)chx);
	                	sb.append(",");
	                }
	                sb.append("\r\n");
	                String buff = sb.toString();

	                w.write(buff);
		            w.close();
                }
                else {
                	log.warn("Error: cannot write to root directory");
                }
            }
            catch (IOException ioe)  {
                log.warn("Error: I/O cannot write to root directory", ioe);
            }
        }
        else {
        	AlarmManager.logAlarmWithSeverity("Could not change SQL password", 16, 1);
			MainMvConf.showMessage("Could not change SQL password");
        }
        return;
    }

//----------------------------------------------------------------------------------------
    public static void loadUserConfig(String uid, UserAccount thiz) {
    	// With thiz null the account is found by name, and an unknown name does nothing. Each line
    	// of <uid>.cfg names a map by its first token; maps that MainMvConf knows are added to the
    	// account once each, and unknown names are skipped.
    	int i;
    	if(thiz == null) { //detect account if for who user config is requested
            for(i = 0; i < accounts.size(); i++) {
				UserAccount acc = (UserAccount)accounts.elementAt(i);
				if(uid.equalsIgnoreCase(acc.userName) == true) {
					thiz = acc;
					break;
				}
			}
        }

        if(thiz == null)
        	return;

        // The list is emptied before reading, so a reload replaces the previous maps instead of
        // adding to them.
        if(thiz.components != null) { //free previous memory
        	thiz.components.setSize(0);
        }

		BufferedReader rdr = FileUtil.openReader(uid, "cfg", false, "@data");
		if(rdr != null) {
			BufferedReader[] readers = new BufferedReader[1];
			readers[0] = rdr;
        	String pathname = FileUtil.resolvePath(uid, "cfg", "@data");
			String sLine;
			Vector vals = new Vector();
			String mapname;

			while((sLine = FileUtil.readContinuedLine(readers, pathname)) != null) {
            	vals.setSize(0);
            	try { com.text.format.Formatter.scan(sLine, "%s", vals); } catch(IOException e) {};
            	mapname = (String)vals.elementAt(0);
                MapPage map = MainMvConf.findMap(mapname);
            	if(map != null) {
                	MapPage existingmap = thiz.findComponent(map.name);
                	if(existingmap == null) { //not already within list
                		// The vector is created only on the first map added, so an account without
                		// maps keeps a null components list.
                		if(thiz.components == null) { //first element to add
                			thiz.components = new Vector(12, 1);
                        }
                        thiz.components.add(map);
                    }
                }
   			}
        	FileUtil.closeQuietly(rdr);
        }
    }

//----------------------------------------------------------------------------------------
    private static long computePasswordChecksum() {
        // Sums, over both slots, each password character times a running position (1-based and
        // continuing into slot 1), times (level + 2) and times (salt + 3). A NUL character ends
        // that slot's contribution.
        long sum = 0;
        int index = 1;
        int intVal;
        char ch;

        for(int i = 0; i < 2; i++) {
        	for(int k = 0; k < passwordSlots[i].password.length(); k++) {
                ch = passwordSlots[i].password.charAt(k);
            	if(ch == 0) {
                	break;
                }
            	intVal = ch * index * (passwordSlots[i].level + 2) * (passwordSlots[i].salt + 3);
            	index++;
            	sum += intVal;
            }
        }
        return sum;
    }

//-----------------------------------------------------------------
    static public UserGroup findGroup(String group) {
        // Matches group names exactly, with case, unlike account names; returns null when no group
        // matches.
        UserGroup userGroup;

        for(int i = 0; i < userGroups.size(); i++) {
            userGroup = (UserGroup)userGroups.elementAt(i);
            if(group.equals(userGroup.name)) {
                return userGroup;
            }
        }
        return null;
    }

//----------------------------------------------------------------------------------------
    static public void detachMenu(MapPage map) {
	    // Removes the map, compared by identity, from every account's map list, at most once per
	    // account.
	    for (int i = 0; i < accounts.size(); i++) {
            UserAccount acc = (UserAccount) accounts.elementAt(i);
            if (acc.components != null) {
	            for (int k = 0; k < acc.components.size(); k++) {
                    MapPage mainmap = (MapPage) acc.components.elementAt(k);
                    if (mainmap == map) {
	                    acc.components.remove(k);
	                    break;
                    }
                }
            }
        }
    }

//----------------------------------------------------------------------------------------
    static public UserAccount findAccount(String uid) {
    	// Returns the first account whose name matches regardless of case, or null.
    	for(int i = 0; i < accounts.size(); i++) {
			UserAccount acc = (UserAccount)accounts.elementAt(i);
			if(uid.equalsIgnoreCase(acc.userName)) {
            	return acc;
            }
        }
        return null;
    }

//------------------------------
    static public UserAccount addAccount(int slot, String userName, String password, String groupNames, boolean hasDataFiles) {
        // The new account takes over the password slot given by slot (1 or 2). The slot's salt is
        // replaced by seedTable[old salt], and the slot password by the new scrambled password, so
        // the slot checksum changes. The account gets level 1, the current date stamp as its date
        // field and the scramble salt as its encoding. It is then saved at once, which keeps the
        // file's checksum consistent.
        UserAccount acc;

        String pwd = password;
        String tempbuff = groupNames;

        int index = slot;
        StringBuffer pwscrambled = new StringBuffer("");
        // seed true means the stored slot salt is used as a seedTable index, so it must be in
        // 0..9; the returned k2 becomes the new salt.
        passwordSlots[index - 1].salt = UserAuthManager.scramblePassword(pwd, pwscrambled, passwordSlots[index - 1].salt, true);
        passwordSlots[index - 1].password = pwscrambled.toString();
        pwd = passwordSlots[index - 1].password;

        acc = new UserAccount(slot, passwordSlots[slot - 1].salt, userName, pwd, MainMvConf.getDateStamp(), 1, tempbuff);
        UserAuthManager.accounts.add(acc);

        String newpwd = new String(pwd);
        // The password is recorded in the account's history under the same encoding used to
        // scramble it.
        acc.addPasswordHistory(newpwd, acc.encoding, false);
       	UserAuthManager.savePasswordFile();

        return acc;
	}
//----------------------------------------------------------------------------------------
	static public void linkGroupToAccount(UserGroup userGroup, UserAccount userAccount) {
    	int defaultGroup;

        //link 'group' from account
        if(userAccount.indexOfGroup(userGroup.name) == -1) {
            // Adding a real group removes the "None" placeholder; for example an account in
            // ["None"] linked to "Ops" ends up in ["Ops"]. The account is listed in the group only
            // once, even on repeated calls.
            userAccount.groups.add(userGroup);
            //remove 'none' group if current one is not group of 'none'
            if((defaultGroup = userAccount.indexOfGroup("None")) != -1 && !userGroup.name.equals("None")) {
            	//remove group of 'None' from list
                userAccount.groups.remove(defaultGroup);
            }
        }

        //link 'account' from group
        if(userGroup.indexOfUser(userAccount.userName) == -1) {
            userGroup.users.add(userAccount);
        }
    }

//------------------------------------------------------------
    static public UserAccount authenticate(String password, String userName, String fromIp, StringBuffer reason, WebClient client) {
    	// Checks a login for the first account whose name matches regardless of case; later
    	// accounts with the same name are never tried. A disabled account or group, a wrong
    	// password, or a non-zero windowsAuthMode (which skips the local check, so no account is
    	// returned here) all lead to the failure path. The account is returned even when it is
    	// locked or expired: reason then carries the message and the failure counter is not reset.
    	String logmes, str;
        UserAccount acc;
        if(reason != null) {
        	reason.setLength(0);
        }
        boolean isLocked = false;
        boolean disabledUser = false;
        UserGroup disabledGroup = null;
        UserGroup enabledGroup = null;
        UserAccount userAcc = null;

        for(int i = 0; i < accounts.size(); i++) {
            acc = (UserAccount)accounts.elementAt(i);
	    	if(userName.equalsIgnoreCase(acc.userName) != true) {
            	continue;
            }

			userAcc = acc;

            disabledUser = false;
            // A SYSENABLED value of "0" disables the account; a missing attribute leaves it
            // enabled.
            if((str = userAcc.getAttribute("SYSENABLED", false)) != null) {
            	disabledUser = (Integer.parseInt(str) == 0);
            }

            if(disabledUser == false) {
                disabledGroup = null;
                int j;
                // The account is refused only when it has at least one group with state 0 and none
                // with a non-zero state; an account with no groups passes.
                for(j = 0; j < userAcc.groups.size(); j++) {
                    UserGroup userGroup = (UserGroup)userAcc.groups.elementAt(j);
                    if(userGroup.state != 0) {
                        enabledGroup = userGroup;
                    } else {
                        disabledGroup = userGroup;
                    }
                }

                if(disabledGroup == null || enabledGroup != null) {
                    //user is not only in disabled groups
                    disabledGroup = null;

                    // The fifth '!'-separated field of SYSCUSTOMWEB sets the web client's
                    // inactivity timeout, and the account's level becomes 5; an account at level 5
                    // without this attribute is put back to level 1 with a 60-second timeout.
                    if((logmes = userAcc.getAttribute("SYSCUSTOMWEB", false)) != null) {
                        String[] arr = AddressUtils.splitFields('!', logmes, 5);
                        if(client != null) {
                            client.inactivityTimeout = Integer.parseInt(arr[4]);
                        }
                        userAcc.level = 5;
                    }
                    else {
                        if(userAcc.level == 5) {
                            userAcc.level = 1;
                            if(client != null) {
                                client.inactivityTimeout = 60;
                            }
                        }
                    }

                    if((logmes = userAcc.getAttribute("SYSWEBLOGO", false)) != null) {
                        if(client != null) {
                            client.banner = logmes;
                        }
                    }

                    if((logmes = userAcc.getAttribute("SYSWEBTITLE", false)) != null) {
                        if(client != null) {
                           client.footer = logmes;
                        }
                    }

                    if((logmes = userAcc.getAttribute("SYSINACTIVITY", false)) != null) {
                        // SYSINACTIVITY is given in minutes; for example "5" becomes 300 seconds.
                        userAcc.setInactivityTimeout((Integer.parseInt(logmes)) * 60);//min to sec
                    }
                    else {
                       	userAcc.setInactivityTimeout(180); //3 min
                    }

                    if(windowsAuthMode == 0) {//local password check
                        StringBuffer pwscrambled = new StringBuffer();
                        // The stored encoding is used as the salt directly (seed false), matching
                        // how addAccount saved it after its seedTable lookup.
                        UserAuthManager.scramblePassword(password, pwscrambled, acc.encoding, false);
                        if(pwscrambled.toString().equals(acc.password)) {

                            int passfail = 0;
                            if((logmes = userAcc.getAttribute("SYSPASSFAIL", false)) != null) {
                                passfail = Integer.parseInt(logmes);
                            }
                            // inactivityCounter counts consecutive failed logins; once it exceeds
                            // SYSPASSFAIL, even a correct password is reported as locked. A limit
                            // of 0 turns the check off.
                            if(passfail != 0 && userAcc.inactivityCounter > passfail) { //exceeded number of tries
                                isLocked = true;
                                if(reason != null) {
                                    reason.setLength(0);
                                    reason.append("Too many consecutive failed logins. Ask 'SUPERVISOR' to reset the account.");
                                }
                            }

                            long passexp = 0;
                            if((logmes = userAcc.getAttribute("SYSPASSEXP", false)) != null) {
                                passexp = Integer.parseInt(logmes);
                            }
                            // SYSPASSTIME holds the last change in epoch seconds; for example
                            // SYSPASSEXP 30 gives 2,592,000 seconds, and after 10 days (864,000
                            // seconds) lastCheckIndex becomes 1,728,000 / 86,400 = 20 days left.
                            // Past the limit it is set to -1.
                            if(passexp != 0 && (logmes = userAcc.getAttribute("SYSPASSTIME", false)) != null) {

                              	long passtime = Long.parseLong(logmes);
                               	long expsec = passexp * 24 * 60 * 60; //days to sec
                                long nowsec = System.currentTimeMillis() / 1000;
                             	nowsec -= passtime;
                                if(nowsec > expsec) {
                                	isLocked = true;
                                    if(reason != null) {
                                        reason.setLength(0);
                                        reason.append("Sorry, password expired.");
                                    }
                                    userAcc.lastCheckIndex = -1; //expired
                                }
                                else { //not expired, days left
									userAcc.lastCheckIndex = (int)((expsec - nowsec) / (24 * 60 * 60));
                                }
                            }
                            // Only an unlocked login clears the failure count, so a locked account
                            // stays locked.
                            if(isLocked == false) {
                                userAcc.inactivityCounter = 0;
                            }
                            return acc;
                        }
                    }
                }
            }
            // Reached after the first account with a matching name whenever it is disabled, its
            // password is wrong, or windowsAuthMode is set; the loop never goes on to a later
            // account.
            break;
        }

        logmes = "Invalid Remote login: User=" + userName;
        if(fromIp != null) {
            logmes += " from " + fromIp;
        }

        // The counter is raised only when the name matched an account; unknown names are logged
        // but counted nowhere.
        if(userAcc != null) {
            userAcc.inactivityCounter++;
            logmes += " Failed Logins=" + userAcc.inactivityCounter;
        }

        if(windowsAuthMode != 0) {
            if(disabledUser == false && disabledGroup == null) {
                logmes += "/Windows Authentication failed/";
            }
            else {
                logmes += "/Account or Group is disabled/";
            }
        }
        ServiceRouter.postMessageMode(logmes, 1, 16);

        if(reason != null) {
            reason.setLength(0);
            // The disabled message is given only for a known account; unknown names and wrong
            // passwords share the generic reply, so the reply does not reveal which of the two was
            // wrong.
            if(userAcc != null && (disabledUser == true || disabledGroup != null)) {
                reason.append("Account is disabled!");
            }
            else {
                reason.append("Login failed! Please, try again.");
            }
        }
        return null;
    }

//--------------------------------------------------
    public static void reset() {}
}
