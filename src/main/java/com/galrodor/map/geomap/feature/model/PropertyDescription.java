/*
 * Describes one configurable property: init reads its name, type and constraints from an SDF node,
 * and matches and getDefaultValue then answer queries from those fields. The type decides which
 * constraint fields init reads; the others keep their field defaults, so a number property keeps
 * text length limits of 0 to Integer.MAX_VALUE. init must run before matches or getDefaultValue,
 * because enumeration values exist only after init and the default value is checked against
 * constraints set earlier in init.
 */
package com.galrodor.map.geomap.feature.model;

import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.SDFStringTokenizer;

public class PropertyDescription implements Initializable
{
    String name = null;
    String display_name = null;
    String description = null;
    /**
     * Holds one of the TYPE_ constants; 0 means text until init sets it.
     */
    int type = 0;
    boolean optional = false;
    String default_value = null;
    int min_text_length = 0;
    int max_text_length = Integer.MAX_VALUE;
    long min_number = Long.MIN_VALUE;
    long max_number = Long.MAX_VALUE;
    /**
     * Filled only for enumeration properties, always with at least two entries.
     */
    String[] enum_values = null;

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_NUMBER = 1;
    public static final int TYPE_BOOLEAN = 2;
    public static final int TYPE_ENUMERATION = 3;
    public static final int TYPE_CONSTANT = 4;

    public PropertyDescription() {
    }

    public void init(SDFNode props, StreamLocator locator) throws Exception
    {
        name = props.getName();
        display_name = props.getString("displayName", null);
        // A node without a type entry is treated as a text property.
        final String type_str = props.getString("type", "text");
        if(type_str.equals("text")) type = TYPE_TEXT;
        else if(type_str.equals("number")) type = TYPE_NUMBER;
        else if(type_str.equals("boolean")) type = TYPE_BOOLEAN;
        else if(type_str.equals("enumeration")) type = TYPE_ENUMERATION;
        else if(type_str.equals("constant")) type = TYPE_CONSTANT;
        else props.throwException("invalid property type '" + type_str + "'");

        optional = props.getBoolean("optional", false);
        if(type == TYPE_NUMBER)
        {
            min_number = props.getLong("min", Long.MIN_VALUE);
            max_number = props.getLong("max", Long.MAX_VALUE);
        }
        if(type == TYPE_TEXT)
        {
            min_text_length = props.getInteger("minLength", 0);
            max_text_length = props.getInteger("maxLength", Integer.MAX_VALUE);
        }
        if(type == TYPE_ENUMERATION)
        {
            // Values are separated by '|', so "a|b|c" yields three entries in that order.
            final String enum_str = props.getString("values");
            final SDFStringTokenizer tokenizer = SDFStringTokenizer.allocate();
            tokenizer.reset(enum_str, "|");
            final int token_num = tokenizer.countTokens();
            if(token_num < 2)
                props.throwException("at least two enumeration values need to be specified");
            enum_values = new String[token_num];
            for(int i = 0; i < token_num; i++)
                enum_values[i] = tokenizer.nextToken();
            tokenizer.recycle();
        }
        if(type == TYPE_CONSTANT)
        {
            // For a constant the value entry becomes the default, and matches later accepts only
            // that exact string.
            default_value = props.getString("value"); // constants do have a special constraint
        }
        else
        {
            default_value = props.getString("default", null);
            // This check comes after the min/max and enumeration fields are set, because matches
            // reads them.
            if(default_value != null
                && !matches(default_value))
                props.throwException("default value '" + default_value + "' does not match property constraints");
            // A text property that needs at least one character cannot use the empty-string
            // fallback of getDefaultValue, so it needs an explicit default.
            if(default_value == null
                && type == TYPE_TEXT
                && min_text_length > 0)
                props.throwException("missing default value (minimal text length is not 0)");
        }
        description = props.getString("description", null);
    }

    public String getName() {
        return name;
    }

    public String getDisplayName()
    {
        return (display_name != null) ? display_name : name;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public boolean isOptional() {
        return optional;
    }

    public int getMinimalTextLength() {
        return min_text_length;
    }

    public int getMaximalTextLength() {
        return max_text_length;
    }

    public long getMinimalNumber() {
        return min_number;
    }

    public long getMaximalNumber() {
        return max_number;
    }

    public boolean matches(String value)
    {
        boolean result = false;
        if(type == TYPE_TEXT)
        {
            final int length = value.length();
            result = min_text_length <= length && length <= max_text_length;
        }
        else if(type == TYPE_NUMBER)
        {
            // Integer.parseInt is used, so a value with a fraction or outside the int range fails
            // to parse and matches returns false, even though the bounds are longs.
            int int_value;
            try { int_value = Integer.parseInt(value); } catch(Exception e) { return result; }
            result = min_number <= int_value && int_value <= max_number;
        }
        else if(type == TYPE_BOOLEAN)
        {
            // The comparison ignores case, so "TRUE" is accepted as well.
            result = value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
        }
        else if(type == TYPE_ENUMERATION)
        {
            // Enumeration values must match exactly, including case.
            for(int i = 0; i < enum_values.length; i++)
                if(value.equals(enum_values[i]))
                    return true;
            return false;
        }
        else if(type == TYPE_CONSTANT)
        {
            result = value.equals(default_value);
        }
        return result;
    }

    public String getDefaultValue()
    {
        // Without an explicit default, a number yields "0" when 0 lies within [min, max] and min
        // otherwise: min 5, max 10 gives "5"; min -3, max 7 gives "0". Text falls back to "",
        // boolean to "false", an enumeration to its first value and a constant to null.
        return (default_value != null) ? default_value :
               (type == TYPE_TEXT) ? "" :
               (type == TYPE_NUMBER) ? ((min_number <= 0 && 0 <= max_number) ? "0" : Long.toString(min_number)) :
               (type == TYPE_BOOLEAN) ? "false" :
               (type == TYPE_ENUMERATION) ? enum_values[0] : null;
    }
}
