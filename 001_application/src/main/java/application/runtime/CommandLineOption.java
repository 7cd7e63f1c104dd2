/*
 * Holds the settings of one command-line option as a mutable bean and turns them into an Apache
 * Commons CLI Option on request. Callers fill the fields through the setters, then createOption
 * copies every field onto a fresh Option, so later setter calls don't change options already
 * built.
 */
package application.runtime;

import org.apache.commons.cli.Option;

public class CommandLineOption
{
    /**
     * Passed as the short option name to the Option constructor.
     */
    private String optionName = null;
    private String argName = null;
    /**
     * The default 0 is handed to setArgs unchanged when the caller never sets a count.
     */
    private int argCount = 0;
    private String description;
    private boolean required = false;
    /**
     * Semicolon unless changed; it becomes the separator Commons CLI uses to split one argument
     * into several values.
     */
    private char valueSeparator=';';
    private boolean hasValue = false;
    private boolean optionalArg = false;

    public int getArgCount()
    {
        return argCount;
    }

    public String getArgName()
    {
        return argName;
    }

    public void setArgCount(int argCount)
    {
        this.argCount = argCount;
    }

    public void setArgName(String argName)
    {
        this.argName = argName;
    }

    public boolean isHasValue()
    {
        return hasValue;
    }

    public void setHasValue(boolean hasValue)
    {
        this.hasValue = hasValue;
    }

    public char getValueSeparator()
    {
        return valueSeparator;
    }

    public void setValueSeparator(char valueSeparator)
    {
        this.valueSeparator = valueSeparator;
    }

    public String getDescription()
    {
        return description;
    }

    public void setdescription( String argDescription )
    {
        description = argDescription;
    }

    public String getOptionName()
    {
        return optionName;
    }

    public void setOptionName( String optionName )
    {
        this.optionName = optionName;
    }

    public boolean isRequired()
    {
        return required;
    }

    public void setRequired( boolean required )
    {
        this.required = required;
    }

    protected Option createOption()
    {
        // hasValue decides through the constructor whether the option takes an argument; argCount
        // then sets how many.
        Option option = new Option( optionName, hasValue, description );
        option.setRequired( required );
        option.setValueSeparator( valueSeparator );
        option.setArgName( argName );
        option.setArgs( argCount );
        option.setOptionalArg( optionalArg );

        return option;
    }

    public boolean isOptionalArg()
    {
        return optionalArg;
    }
    public void setOptionalArg(boolean optionalArg)
    {
        this.optionalArg = optionalArg;
    }
}
