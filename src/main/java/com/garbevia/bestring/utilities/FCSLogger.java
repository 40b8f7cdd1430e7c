package com.garbevia.bestring.utilities;

import android.util.Log;

/**
 * Singleton wrapper over android.util.Log. Each method writes only when its flag bit is set in the
 * current level, so levels can be combined with bitwise OR.
 */
public class FCSLogger
{
    /**
     * The flags are distinct powers of two. VERBOSE is 63 = 1+2+4+8+16+32, which is every flag,
     * and RELEASE is 56 = 8+16+32.
     */
    public static final int NONE           =   0;  /* No logging */
    public static final int METHOD_TRACING =   1;  /* Method trace logging */
    public static final int DEBUG          =   2;  /* Debug level logging */
    public static final int INFO           =   4;  /* Info level logging */
    public static final int WARNING        =   8;  /* Warning level logging */
    public static final int ERROR          =  16;  /* Error level logging */
    public static final int EXCEPTION      =  32;  /* Exception level logging */
    public static final int VERBOSE        = 63;   /* Verbose level logging */
    public static final int RELEASE        = 56;   /* Warning, Error, and Exception level logging */

    private static FCSLogger loggerInstance = null;

    //the default level of logging is none
    private int level = NONE;

    /**
     * Private constructor to prevent instantiation
     */
    private FCSLogger()
    {

    }

    /**
     * Create or return the singleton logger object
     * @return the singleton instance
     */
    public static FCSLogger getInstance()
    {
        // The first call creates the object and later calls return the same one, so a level set
        // anywhere applies to every caller.
        if(loggerInstance == null)
        {
            loggerInstance = new FCSLogger();
        }

        return loggerInstance;
    }


    /****************************************************************************************************
     * public set method to allow programmatically setting log level
     * @param newLevel  new value to set as logger level
     ****************************************************************************************************/
    public void setLevel(int newLevel)
    {
        // Any int is accepted, but only bits 1 to 32 have meaning. A value of 0 silences every
        // method.
        level = newLevel;
    }

    /****************************************************************************************************
     * public get level method
     * @return  current logger level
     ****************************************************************************************************/
    public int getLevel()
    {
        return level;
    }

    /****************************************************************************************************
     * method to log an error log
     *
     * @param tag   string to be tacked to end of the default log tag for easy logcat searching
     * @param msg   string to be written to log (if null the caller's location is logged)
     ****************************************************************************************************/
    public void error(String tag, String msg)
    {
        // This tests the ERROR bit alone, so any level that contains 16, such as RELEASE or
        // VERBOSE, passes.
        if((level & ERROR) == ERROR)
        {
            String fqTag = GeneralUtilities.getLogTag();

            if(tag != null)
            {
                // The caller's tag is appended to the common tag so that logcat can be filtered on
                // either one.
                fqTag += " : " + tag;
            }

            if(msg != null)
            {
                Log.e(fqTag, msg);
            }
            else
            {
                // Frame 0 of a new exception is this method, so frame 1 is the caller that passed
                // the null message.
                Exception e = new Exception();
                Log.e(fqTag, "NUll Message from:" + e.getStackTrace()[1].toString() );
            }
        }
    }

    /****************************************************************************************************
     * method to log warning level log
     *
     * @param tag string to be tacked to end of the default log tag for easy logcat searching
     * @param msg string to be written to log (if null the caller's location is logged)
     ****************************************************************************************************/
    public void warning(String tag, String msg)
    {
        if((level & WARNING) == WARNING)
        {
            String fqTag = GeneralUtilities.getLogTag();

            if(tag != null)
            {
                fqTag += " : " + tag;
            }

            if(msg != null)
            {
                Log.w(fqTag, msg);
            }
            else
            {
                Exception e = new Exception();
                Log.w(fqTag, "NUll Message from:" + e.getStackTrace()[1].toString() );
            }
        }
    }

    /****************************************************************************************************
     * method to log info level log
     *
     * @param tag string to be tacked to end of the default log tag for easy logcat searching
     * @param msg string to be written to log (if null the caller's location is logged as a warning)
     *
     ****************************************************************************************************/
    public void info(String tag, String msg)
    {
        if((level & INFO) == INFO)
        {
            String fqTag = GeneralUtilities.getLogTag();

            if(tag != null)
            {
                fqTag += " : " + tag;
            }

            if(msg != null)
            {
                Log.i(fqTag, msg);
            }
            else
            {
                Exception e = new Exception();
                // A null info message is written at warning priority, not info.
                Log.w(fqTag, "NUll Message from:" + e.getStackTrace()[1].toString() );
            }
        }
    }

    /****************************************************************************************************
     * method to log debug level log
     *
     * @param tag string to be tacked to end of the default log tag for easy logcat searching
     * @param msg string to be written to log (if null the caller's location is logged)
     *
     ****************************************************************************************************/
    public void debug(String tag, String msg)
    {
        if((level & DEBUG) == DEBUG)
        {
            String fqTag = GeneralUtilities.getLogTag();

            if(tag != null)
            {
                fqTag += " : " + tag;
            }

            if(msg != null)
            {
                Log.d(fqTag, msg);
            }
            else
            {
                Exception e = new Exception();
                Log.d(fqTag, "NUll Message from:" + e.getStackTrace()[1].toString() );
            }
        }
    }


    /****************************************************************************************************
     * method to log exceptions
     *
     * @param tag       string to be tacked to end of the default log tag for easy logcat searching
     * @param exception exception whose stack trace is written to log
     ****************************************************************************************************/
    public void exception(String tag, Exception exception)
    {
        // A null exception writes nothing, even when the EXCEPTION bit is set.
        if((level & EXCEPTION) == EXCEPTION)
        {
            String fqTag = GeneralUtilities.getLogTag();

            if(tag != null)
            {
                fqTag += " : " + tag;
            }

            if(exception != null)
            {

                StackTraceElement[] trace = exception.getStackTrace();

                StringBuilder traceSB = new StringBuilder();
                // toString gives the exception class and message, and each stack frame follows on
                // its own line.
                traceSB.append(exception.toString() + "\n");

                for(StackTraceElement ste: trace)
                {
                    traceSB.append(ste.toString() + "\n");
                }
                // Trailing blank lines separate one trace from the next in logcat.
                traceSB.append("\n\n");

                Log.e(fqTag, traceSB.toString());
            }

        }
    }

    /**************************************************************************************
     * method to log the beginning of a method trace
     **************************************************************************************/
    public void method_entry_trace()
    {
        // All trace methods share the METHOD_TRACING bit and always write at debug priority,
        // whether or not the DEBUG bit is set.
        if((level & METHOD_TRACING) == METHOD_TRACING)
        {
            Exception e = new Exception();

            String fqTag = GeneralUtilities.getLogTag();
            // Frame 1 is the method that called this trace method.
            String _message = ">>>>>>> " + e.getStackTrace()[1].getMethodName() + ": " + e.getStackTrace()[1].getFileName();
            Log.d(fqTag, _message);
        }
    }

    /**************************************************************************************
     * method to log the beginning of a method trace
     *
     * @param note  Tag added to end of trace
     **************************************************************************************/
    public void method_entry_trace(final String note)
    {
        if((level & METHOD_TRACING) == METHOD_TRACING)
        {
            Exception e = new Exception();

            String fqTag = GeneralUtilities.getLogTag();
            String _message = ">>>>>>> " + e.getStackTrace()[1].getMethodName() + ": " + e.getStackTrace()[1].getFileName() + ", " + note;
            Log.d(fqTag, _message);
        }
    }

    /**************************************************************************************
     * method to log the end of a callee
     **************************************************************************************/
    public void method_exit_trace()
    {
        if((level & METHOD_TRACING) == METHOD_TRACING)
        {
            Exception e = new Exception();

            String fqTag = GeneralUtilities.getLogTag();
            // Exit lines use <<<<<<< and entry lines use >>>>>>>, so a reader can pair each entry
            // with its exit.
            String _message = "<<<<<<< " + e.getStackTrace()[1].getMethodName() + ": " + e.getStackTrace()[1].getFileName();
            Log.d(fqTag, _message);
        }
    }

    /**************************************************************************************
     * method to log the current method and its caller
     **************************************************************************************/
    public void method_caller_trace()
    {
        if((level & METHOD_TRACING) == METHOD_TRACING)
        {
            Exception e = new Exception();

            String fqTag = GeneralUtilities.getLogTag();
            String _message = ">>>>>>> " + e.getStackTrace()[1].getMethodName() + ": " + e.getStackTrace()[1].getFileName();
            Log.d(fqTag, _message);

            // Frame 2 is one level further up, the method that called the traced method.
            _message = "[[[ CALLER ]]] " + e.getStackTrace()[2].getMethodName() + ": " + e.getStackTrace()[2].getFileName();
            Log.d(fqTag, _message);
        }
    }

    /**************************************************************************************
     * method to log the whole stack
     **************************************************************************************/
    public void stack_trace()
    {
        if((level & METHOD_TRACING) == METHOD_TRACING)
        {
            // Frame 0 is stack_trace itself, so the printed stack always begins with this method.
            Exception e = new Exception();

            String fqTag = GeneralUtilities.getLogTag();

            int stackSize = e.getStackTrace().length;
            String _message = "==================== STACK TRACE ====================";
            Log.d(fqTag, _message);
            for (int i = 0; i < stackSize; i++)
            {
                _message = ">>>>>>> " + e.getStackTrace()[i].getMethodName() + ": " + e.getStackTrace()[i].getFileName();
                Log.d(fqTag, _message);
            }
            _message = "================== END STACK TRACE ==================";
            Log.d(fqTag, _message);
        }
    }
}
