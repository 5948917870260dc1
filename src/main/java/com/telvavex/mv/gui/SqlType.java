/*
 * Lists the supported SQL backends, each carrying a JDBC driver class name, URL, user and
 * password. Constants declared without arguments have all four values null. fromOrdinal maps a
 * stored number back to a constant and falls back to SQL_NONE for any number out of range.
 */
package com.telvavex.mv.gui;

public enum SqlType
{
    SQL_NONE,
    SQL_MSDE,
    SQL_MSSE(  "com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver://localhost:1433;", "", ""),
    SQL_MYSQL("com.mysql.jdbc.Driver", "jdbc:mysql://127.0.0.1:3306/?autoReconnect=true", "root", ""),
    SQL_SQLITE,
    SQL_PGSQL("org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:5432/", "postgres", "postgres");
    
    private final String driverClass;
    private final String url;
    private final String user;
    private final String password;


    /**
     * Delegates to the four-argument constructor, so every getter returns null for these
     * constants.
     */
    private SqlType()
    {
    	this(null, null, null, null);      
    }
    
    private SqlType(String driverClassName, String url, String user, String password)
    {
        driverClass = driverClassName;
        this.url = url;
        this.user= user;
        this.password= password;
    }
    
    public final String getDriverClass() { return driverClass; }    
    public final String getUrl() { return url; }
    public final String getUser() { return user; }
    public final String getPassword() { return password; }

    public static SqlType fromOrdinal(int ordinal)
    {
        for(SqlType type : values())
            if(type.ordinal() == ordinal) return type;
        return SQL_NONE;
    }
}
