package com.telvavex.mv.kernel;

import com.telvavex.util.AddressUtils;
import com.telvavex.mv.gui.MapPage;
import com.telvavex.mv.logging.ServiceRouter;
import com.telvavex.mv.session.WebClient;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * User account information holder.
 */
public class UserAccount
{
  private static final Logger log = Logger.getLogger(UserAccount.class);
  /**
   * Internal record slot
   */
  public int slot;
  /**
   * Password encoding
   */
  public int encoding;
  /**
   * User's security level
   */
  public int level;
  /**
   * User's description
   */
  public String description;
  /**
   * User's identification name
   */
  public final String userName;
  /**
   * User's password
   */
  public String password;
  /**
   * User's allowed components/resources
   */
  public Vector components; 
  /**
   * Groups to which the user belongs
   */
  public Vector groups = new Vector();
  public final Vector attributes = new Vector();
  /**
   * Inactivity counter, reset when the password changes
   */
  public int inactivityCounter;
  /**
   * Index of the last password check, reset when the password changes
   */
  public int lastCheckIndex = -1;
  /**
   * Inactivity timeout in seconds
   */
  private int inactivityTimeout;

  private final Vector sessionAttributes = new Vector();

  private boolean disposed;

  @Override
  protected void finalize() throws Throwable
  {
    dispose();
    super.finalize();
  }

  /**
   * Breaks the links between this account, its groups and the sessions; the disposed flag makes a
   * second call a no-op, so finalize and an explicit call can both run it.
   */
  final synchronized void dispose()
  {
    if (disposed)
      return;
    disposed = true;
    UserAccount user = this;

    if (user.components != null)
    {
      user.components.clear();
      user.components = null;
    }
    // Only the first member of each group with this account's name is removed, because the lookup
    // is by name and not by identity.
    for (Object obj: user.groups)
    {
      UserGroup group = (UserGroup)obj;
      int n = group.indexOfUser(user.userName);
      if (n >= 0)
        group.users.remove(n);
    }
    user.groups.clear();

    // Sessions still pointing at this account lose their user, so no session keeps a disposed
    // account.
    for (Object obj: WebClient.sessions)
    {
      WebClient session = (WebClient)obj;
      if (session.user == user)
        session.user = null;
    }
  }

  /**
   * Creates a new user account.
   * 
   * @param slot password file record slot
   * @param encoding password encoding
   * @param userName user's name
   * @param password password
   * @param desc description
   * @param level security level
   * @param groups comma separated group names
   */
  public UserAccount(int slot, int encoding, String userName, String password,
                     String desc, int level, String groups)
  {
    this.slot = slot;
    this.encoding = encoding;
    this.userName = userName;
    this.password = password;
    this.description = desc;
    this.level = level;
    // At most 50 group names are taken from the comma separated list; a name with no existing
    // group creates and registers a new one.
    String[] array = AddressUtils.splitFields(',', groups, 50);
    for (int i = 0; i < array.length; i++)
    {
      UserGroup gr = UserAuthManager.findGroup(array[i]);
      if (gr == null)
      {
        gr = new UserGroup(array[i]);
        UserAuthManager.userGroups.add(gr);
      }
      this.groups.add(gr);
      // Membership is kept on both sides: the account lists the group and the group lists the
      // account.
      gr.users.add(this);
    }

    // 180 seconds by default, until a SYSINACTIVITY attribute sets another value.
    this.inactivityTimeout = 180;
  }

  /**
   * Finds component by name in user's components.
   * 
   * @param name target component name (case-sensitive)
   * @return component or null if not found
   */
  public final MapPage findComponent(String name)
  {
    if (components == null)
      return null;
    for (int i = 0; i < components.size(); i++)
    {
      MapPage page = (MapPage)components.elementAt(i);
      if (name.equals(page.name))
        return page;
    }
    return null;
  }

  /**
   * Returns group names separated by commas from the <code>groups</code>
   * vector. Does not do any checkings about the max length of the string.
   */
  public final String getGroupNames()
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < groups.size(); i++)
    {
      UserGroup group = (UserGroup)groups.elementAt(i);
      if (i != 0)
        sb.append(",");
      sb.append(group.name);
    }
    return sb.toString();
  }

  public final int indexOfGroup(String groupName)
  {
    for (int i = 0; i < groups.size(); i++)
      if (groupName.equals(((UserGroup)groups.elementAt(i)).name))
        return i;
    return -1;
  }

  /**
   * Returns 1 when the password was changed, -1 when it was refused by scrambling, minimum length,
   * history or composition rules, and 0 for a null password, which only saves the file and posts
   * the change message.
   */
  public final int changePassword(String password, boolean binarySave)
  {
    StringBuffer sb = new StringBuffer("");
    if (password == null)
    {
      if (binarySave)
        UserAuthManager.savePasswordFile();
      ServiceRouter.postMessageMode("User '" + userName + "' changed his password", 2, 8);
      return 0;
    }

    // The first scramble result is only used to reject a password the encoding refuses; sb is
    // reused by the history check and by the final scramble.
    int cr = UserAuthManager.scramblePassword(password, sb, encoding, false);
    if (cr == -1)
      return -1;

    // Get minimum length if any
    int minPassLen = 0;
    String s;
    if ((s = getAttribute("SYSPASSLEN", false)) != null)
      minPassLen = Integer.parseInt(s);
    if (minPassLen != 0 && password.length() < minPassLen)
      return -1;

    // Check if we have passwords history
    int passHis = 0;
    if ((s = getAttribute("SYSPASSHIS", false)) != null)
      passHis = Integer.parseInt(s);

    if (passHis != 0 && (s = getAttribute("SYSPASSPREV", false)) != null)
    {
      // Succession of encoding/password pairs each separated by tilde.
      String[] passDates = AddressUtils.splitFields('~', s, 50);
      // History is walked newest first in encoding~password pairs, each candidate being scrambled
      // again with that entry's own encoding. With SYSPASSHIS 3 only the last three pairs are
      // compared.
      for (int i = passDates.length - 1; i >= 0; i -= 2)
      {
        // An odd number of fields gives passDates[i - 1] at index -1 and throws.
        UserAuthManager.scramblePassword(password, sb,
                            Integer.parseInt(passDates[i - 1]), false);
        if (passDates[i].equals(sb.toString()))
          return -1;

        // Check only last n. passwords
        if (--passHis == 0)
          break;
      }
    } // end passwords list

    // Check for password dimensions (number of upper, lower, numerc, and
    // special chars)
    if ((s = getAttribute("SYSPASSCOMP", false)) != null
    && !s.equals("0000"))
    {
      // SYSPASSCOMP holds one digit per class: uppercase, lowercase, digits, symbols. For example
      // "1201" needs at least one uppercase, two lowercase and one symbol; digits past the fourth
      // are ignored.
      for (int i = 0, ncomp; i < s.length(); i++)
      {
        if ((ncomp = s.charAt(i) - '0') == 0)
          continue;

        switch (i)
        {
          case 0: // uppercase
            if (!UserAuthManager.hasEnoughChars(password, ncomp,
                                   "ABCDEFGHIJKLMNOPQRSTUVWXYZ"))
              return -1;
            break;

          case 1: // lowercase
            if (!UserAuthManager.hasEnoughChars(password, ncomp,
                                   "abcdefghijklmnopqrstuvwxyz"))
              return -1;
            break;

          case 2: // numeric
            if (!UserAuthManager.hasEnoughChars(password, ncomp,
                                   "0123456789"))
              return -1;
            break;

          case 3: // symbols
            if (!UserAuthManager.hasEnoughChars(password, ncomp,
                                   "-(!*@#$%^&+=?(){}[]<>_:.,|)"))
              return -1;
            break;

          default:
            break;

        } // end switch
      }
    } // end password dimensions
    // The final scramble stores the returned encoding with the new password.
    encoding = UserAuthManager.scramblePassword(password, sb, encoding, true);
    this.password = sb.toString();
    // The slot entry is updated only for the logged-in user; slot is 1-based.
    if (UserAuthManager.currentUser == this)
    {
      UserAuthManager.passwordSlots[slot - 1].salt = encoding;
      UserAuthManager.passwordSlots[slot - 1].password = this.password;
    }

    // Add current encoded password with ref to now into history slot to be checked
    // later.
    addPasswordHistory(this.password, encoding, false);

    if (binarySave)
      UserAuthManager.savePasswordFile();
    return 1;
  } // end change password

  /**
   * Keys match without regard to case; insession picks the session vector instead of the
   * persistent attributes.
   */
  /** Same as getAttribute and setAttribute, under the names the callers use. */
  public final String getSetting(String key, boolean insession) { return getAttribute(key, insession); }

  public final boolean putSetting(String key, String value, boolean save, boolean useSessionVector) { return setAttribute(key, value, save, useSessionVector); }

  public final String getAttribute(String key, boolean insession)
  {
    Vector v = attributes;
    if (insession)
      v = sessionAttributes;
    KeyValue attr = null;
    for (int i = 0; i < v.size(); i++)
    {
      attr = (KeyValue)v.elementAt(i);
      if (attr.key != null && attr.key.equalsIgnoreCase(key))
        return attr.value;
    }
    return null;
  }

  /**
   * Returns true when a new key was added and false when an existing one was replaced. Only
   * persistent attributes are saved to the password file.
   */
  public final boolean setAttribute(String key, String value, boolean save, boolean useSessionVector)
  {
    Vector v = attributes;
    if (useSessionVector)
      v = sessionAttributes;
    else  if (key.equalsIgnoreCase("SYSINACTIVITY"))
      setInactivityTimeout(Integer.parseInt(value) * 60);

    KeyValue attr = null;
    for (int i = 0; i < v.size(); i++)
    {
      attr = (KeyValue)v.elementAt(i);
      if (attr.key != null && attr.key.equalsIgnoreCase(key))
      {
        attr.value = value;
        if (save && !useSessionVector)
          UserAuthManager.savePasswordFile();
        return false;
      }
    }
    v.add(new KeyValue(key, value));
    if (save && !useSessionVector)
      UserAuthManager.savePasswordFile();
    return true;
  }

  /**
   * Removes the attribute if found. A key ending with '*' removes all
   * attributes starting with the given prefix.
   * 
   * @param key the key to find
   * @param save
   * @param sessionVector
   */
  public final boolean clearSetting(String key, boolean save, boolean sessionVector)
  {
    boolean multipleSearch = false;
    // An empty key throws because charAt(-1) is out of range.
    int len = key.length() - 1;
    if (key.charAt(len) == '*')
      multipleSearch = true;
    KeyValue attr = null;
    boolean ret = false;
    Vector v = attributes;
    if (sessionVector)
      v = sessionAttributes;
    for (int i = 0; i < v.size(); i++)
    {
      attr = (KeyValue)v.elementAt(i);
      if (attr != null && attr.key != null)
      {
        if (!multipleSearch && attr.key.equalsIgnoreCase(key)
            || multipleSearch && attr.key.regionMatches(true, 0, key, 0, len))
        {
          v.remove(i);
          ret = true;
          // After removing, the index steps back so the element shifted into this position is also
          // checked.
          if (multipleSearch)
            i--;
          else
            break;
        }
      }
    }
    if (ret && save && !sessionVector)
      UserAuthManager.savePasswordFile();
    return ret;
  }

  /**
   * Appends an encoding~password pair to SYSPASSPREV and stamps SYSPASSTIME in epoch seconds; the
   * sessionVec argument has no effect here.
   */
  public final void addPasswordHistory(String passd, int encoding, boolean sessionVec)
  {
    String str = getAttribute("SYSPASSPREV", false);

    String passPrev;
    if (str == null)
      passPrev = encoding + "~" + passd;
    else
    {
      String[] passHisEntry = AddressUtils.splitFields('~', str, 50);
      // splitFields stops at 50 fields, so a full history is 25 pairs; when it is reached the
      // oldest pair is dropped before the new one is added.
      if (passHisEntry.length < 50)
        passPrev = str + "~" + encoding + "~" + passd;
      else
      {
        // Drop the oldest pair
        StringBuilder sb = new StringBuilder("");
        for (int i = 2; i < passHisEntry.length; i += 2)
        {
          if (i == 2)
            sb.append(passHisEntry[i]).append("~").append(passHisEntry[i + 1]);
          else
            sb.append("~").append(passHisEntry[i]).append("~").append(passHisEntry[i + 1]);
        }
        passPrev = sb.toString() + "~" + encoding + "~" + passd;
      }
    }
    setAttribute("SYSPASSPREV", passPrev, false, false);
    long tm = System.currentTimeMillis() / 1000;
    setAttribute("SYSPASSTIME", tm + "", false, false);


    // A new password resets the check index and the inactivity counter.
    lastCheckIndex = -1;
    inactivityCounter = 0;
  }

  /**
   * Returns active inactivity timeout for this user in seconds.
   */
  public final int getInactivityTimeout()
  {
    return inactivityTimeout;
  }

  /*
   * Sets the inactivity timeout in seconds; non-positive values are ignored.
   * 
   * @param secs
   */
  public final void setInactivityTimeout(int secs)
  {
    if (secs <= 0)
    {
      if (log.isTraceEnabled())
        log.trace("Ignoring new inactivity timeout: " + secs + " secs");
      return;
    }

    if (log.isTraceEnabled())
      log.trace("Setting inactivity timeout: " + secs + " secs");

    // Timeouts above the 180 second default are accepted, only traced.
    if (secs > 180)
    {
      if (log.isTraceEnabled())
        log.trace("Large inactivity timeout: " + secs + " secs");
    }

    inactivityTimeout = secs;
  }
}
