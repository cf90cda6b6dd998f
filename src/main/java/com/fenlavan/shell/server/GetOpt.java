package com.fenlavan.shell.server;

public class GetOpt
{
    private String args[] = null;
    private int index = 0, internal_index = 0;
    private char[] optionArray = null;
    private boolean hasExtra = false;
    private boolean quickFail = false;

    /** Returned at the end of the arguments **/
    public final static int optEOF = -1;
    /**
     * Returned if an unknown option is discovered
     * <p>
     * For example, if the code does something like this: ...
     * boolean optionc = false; ...
     * <p>
     * while ( (chr = opt.getopt()) != GetOpt.optEOF ) { switch ( chr ) { case
     * optERR : // Usage info & exit break; case 'c' : optionc = true; break )
     * }
     **/
    public final static int optERR = -2;

    /**
     * Get the options passed to a Java application This is really an attempt to
     * bring C like functionality to Java programs Returned is the option as a
     * character, if an unrecognized option is found the method returns
     * GetOpt.optERR, if the end of the options has been reached it returns
     * GetOpt.optEOF An option can have two forms: single switch & value, or
     * switch & option value The method supports 2 value formats normal: -t
     * value, with a space between gnu: -tvalue, no space between To find out the
     * value associated with an option use ( assuming an option 'j' ) <BR>
     * <CODE>
     *   String value = myGetOpt.optArgGet();
     * </CODE><BR>
     * Of course the value needs to be parsed correctly, and the program has to
     * know the value type. All of this is essentially invisable to the GetOpt
     * class The short coming with this class is it does not support long
     * options. If the options string starts with '!', the first non-option
     * argument makes getopt() return GetOpt.optERR.
     */
    public GetOpt(String[] argv, String options)
    {
        args = argv;
        optionArray = options.toCharArray();
        // The options string must not be empty, or this index throws.
        if (optionArray[0] == '!')
        {
            quickFail = true;
        }
    }

    /**
     * Gets the next valid option specified
     * 
     * @return end of list (GetOpt.optEOF), an unknown option (GetOpt.optERR), else
     *         returns the value of the option Returned is the option as a
     *         character, if an unrecognized option is found the method returns
     *         GetOpt.optERR, if the end of the options has been reached it
     *         returns GetOpt.optEOF
     */
    public synchronized int getopt()
    {
        char c = 65535;
        char[] test;
        hasExtra = false;
        if (index >= args.length)
        {
            return optEOF;
        }
        test = args[index].toCharArray();

        // A nonzero internal_index means we are inside a grouped word such as "-abc"; it holds the
        // position of the switch last returned.
        if (internal_index != 0)
        {
            if (internal_index + 1 < test.length)
            {
                c = test[internal_index + 1];
            }
            else
            {
                return optERR;
            }

            // For "-abc": the first call returns 'a' and sets internal_index to 1, the second
            // returns 'b' and sets it to 2, and the third returns 'c', resets it to 0 and moves to
            // the next word.
            if (internal_index == test.length - 2)
            { // at the end
                internal_index = 0;
                index++;
            }
            else
            {
                internal_index++;
            }
        }
        else
        {
            // Skips words that do not start with '-' and the lone "-". With quickFail the first
            // such word returns optERR, with index already past it.
            while ((!(index >= args.length)) && ((test.length <= 1) || (test[0] != '-')))
            {
                index++;
                if (quickFail)
                {
                    return optERR;
                }
                else if (index == args.length)
                {
                    return optEOF;
                }
                test = args[index].toCharArray();
            } // these are the extra values

            if (index == args.length)
            {
                return optEOF;
            }
            // The loop above guarantees the word has at least two characters here.
            c = test[1];

            if (test.length > 2)
            {
                internal_index = 1;
            }
            else
            {
                index++;
            } // move on
        }

        byte found = -1;
        // ':' only marks value-taking options in the spec, so it is never accepted as a switch.
        if (c != ':')
        {
            for (int ii = 0; ii < optionArray.length; ii++)
            {
                if (optionArray[ii] == c)
                {
                    if ((ii + 1 < optionArray.length) && (optionArray[ii + 1] == ':'))
                    {
                        found = 1;
                    }
                    else
                    {
                        found = 0;
                    }
                    ii = optionArray.length;
                }
            }
        }
        if (found == -1)
        {
            return optERR;
        }
        else if (found == 1)
        {
            // The value is the following word; moving index past it lets optArgGet read args[index
            // - 1]. A value-taking switch inside a longer word returns optERR.
            index++;
            hasExtra = true; // there is an associated value
            if (internal_index == 0)
            {
                // If the switch is the last word, index - 1 equals args.length, so optERR is
                // returned.
                if ((index - 1) < args.length)
                {
                    return c;
                }
                else
                {
                    return optERR;
                }
            }
            else
            {
                return optERR;
            }
        }
        return c;
    }

    /**
     * Gets the current option's option argument. For example, if -o exists, and
     * it has a file name, returns the file name
     * <P>
     * If there is no option argument, returns null
     * @return the option argument
     */
    public String optArgGet()
    {
        // hasExtra is cleared on every getopt call, so a value is only reported right after the
        // option that took it.
        if ((hasExtra) && ((index - 1) < args.length))
        {
            return args[index - 1];
        }
        else
        {
            return null;
        }
    }
}
