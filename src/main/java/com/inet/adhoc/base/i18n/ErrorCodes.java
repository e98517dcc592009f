package com.inet.adhoc.base.i18n;

/**
 * The errors the server reports with a code; the message key is "ErrorCodes." + name().
 */
public enum ErrorCodes
{
    /** a datasource needs a password, {0} = datasource name */
    PasswordRequired( 615, true ),
    /** the request has a command the server does not know, {0} = command */
    UnknownCommand( 601, true ),
    /** stored settings of this name exist already, {0} = name */
    SettingsExist( 620, false ),
    /** uploaded CSV data could not be read, {0} = reason */
    UploadFailed( 630, true );

    private final int errorCode;

    private final boolean error;

    private ErrorCodes( int errorCode, boolean error )
    {
        this.errorCode = errorCode;
        this.error = error;
    }

    /**
     * @return the message key
     */
    public String getI18nKey()
    {
        return "ErrorCodes." + name();
    }

    /**
     * @return true for an error, false for a message to the user
     */
    public boolean isError()
    {
        return error;
    }

    /**
     * @return the error code
     */
    public int getErrorCode()
    {
        return errorCode;
    }
}
