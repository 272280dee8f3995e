/*
 * Converts SDF text values into booleans, doubles, colors, offsets, intervals and fonts. Bad input
 * is reported through throwException, which raises the node's exception or a plain Exception. A
 * color may be a name, RGB or RGBA numbers, "random", or a Vector of such strings from which one
 * parsed color is picked at random.
 */
package com.galrodor.map.geomap.util.sdf;

import com.galrodor.map.geomap.geo.Interval;
import com.galrodor.map.geomap.geo.OffsetDouble;
import com.galrodor.map.geomap.geo.OffsetInt;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.util.Random;
import java.util.Vector;

public class ParseUtil 
{
	/**
	 * A single shared generator serves both the "random" color and the random pick from a color
	 * list.
	 */
	static Random rand = new Random();

	public static boolean parseBoolean(SDFNode node, String value)throws Exception
	{
		boolean b = true;

		// Only the exact strings "true" and "false" are accepted; anything else, such as "True",
		// throws.
		if(value.equals("true") == true)
			b = true;
		else if(value.equals("false") == true)
			b = false;

		else		
			throwException(node, "Could not parse boolean value '"+value+"'");

		return b;
	}

	public static RenderColor parseColor(SDFNode node, Object color)throws Exception
   {
		// A null value means no color. A String is parsed as one color, a Vector as a list to
		// choose from, and any other type throws.
		if(color == null){
		    return null;		   
		}

		if(color instanceof String){
		    return parseColorString(node, (String)color);
		}

		if(color instanceof Vector){
		    return parseColorVector(node, (Vector)color);		    
		}

	    throwException(node, "can not parse >"+color+"< as color");
	    return null;
	}

	private static RenderColor parseColorVector(SDFNode node, Vector color_strings)throws Exception
	{
        if(color_strings==null){
            return null;
        }
        
	    if(color_strings.size() == 0){
	        return null;
	    }
        
		int co;
		Vector colors = new Vector();
		
		int size = color_strings.size();
		for(co=0;co<size;co++){
		    // Entries that are not strings, or that parse to null (such as "no" or ""), are
		    // skipped. An entry that is not a valid color still throws.
		    if(color_strings.elementAt(co) instanceof String){
		        RenderColor color = parseColorString(node, (String)color_strings.elementAt(co));
		        if(color != null){
		            colors.addElement(color);
		        }
		    }
		}
		
		size = colors.size();
		
		if(size==0) return null;
		
		// Math.abs keeps the index non-negative. Example: with three parsed colors, a draw of -7
		// gives index 7 % 3 = 1.
		int color_index =  Math.abs(rand.nextInt()) % size;
		return (RenderColor)colors.elementAt(color_index);
	}
	
	private static RenderColor parseColorString(SDFNode node, String value)throws Exception
	{
	    if(value==null){
	        return null;
	    }
	    
	    if(value.length()==0){
	        return null;
	    }
	    
	    // "no", the empty string and null all mean no color; they return null instead of throwing.
	    if(value.equals("no")){
	        return null;
	    }
	    
		if(value.equals("red")) 	return RenderColor.RED;
		if(value.equals("black")) 	return RenderColor.BLACK;
		if(value.equals("blue")) 	return RenderColor.BLUE;
		if(value.equals("green")) 	return RenderColor.GREEN;
		if(value.equals("yellow")) 	return RenderColor.YELLOW;
		if(value.equals("white")) 	return RenderColor.WHITE;
		
		if(value.equals("random")){
		    // Each channel falls between 0 and 199, and alpha is fully opaque.
		    return new RenderColor(Math.abs(rand.nextInt()) % 200,Math.abs(rand.nextInt()) % 200, Math.abs(rand.nextInt()) % 200,255);
		}
		
		return parseColorRGB(node, value);
	}
	
	private static RenderColor parseColorRGB(SDFNode node, String value)throws Exception
	{
		// try to parse explicit color
		try{ 
		    SDFStringTokenizer tokenizer = SDFStringTokenizer.allocate();

			// Whitespace and commas both separate values. Example: "255, 128, 0" gives r=255,
			// g=128, b=0, a=255, and a fourth number sets alpha.
			tokenizer.reset(value, "\t\n\r\f ,");
			 
			// Values wrap modulo 256, so 300 becomes 44.
			int r = Integer.valueOf(tokenizer.nextToken()).intValue() % 256;
			int g = Integer.valueOf(tokenizer.nextToken()).intValue() % 256;
			int b = Integer.valueOf(tokenizer.nextToken()).intValue() % 256;
			int a = 255; 

			if(tokenizer.hasMoreTokens()){
				a = Integer.valueOf(tokenizer.nextToken()).intValue() % 256;
			}

			tokenizer.recycle();
			return new RenderColor(r,g,b,a);
		} 
		
		catch(Exception e){
		    // Fewer than three tokens or a token that is not a number both end up here as a parse
		    // error.
		    throwException(node, "Could not parse color value '"+value+"'" );
		}
		
		// throwException always throws; this return exists only because Java requires one on every
		// path.
		return null;
	}

	public static double parseDouble(SDFNode node, String value)throws Exception
	{
		double ret_val = 0;

		try{
			// Double.valueOf trims surrounding whitespace and accepts forms such as "1e3". A null
			// value fails here as well and becomes a parse error.
			ret_val = Double.valueOf(value).doubleValue();
		}
		catch(Exception e){
		    throwException(node, "Could not parse double value from '"+value+"'" );
		}

		return ret_val;
	}

	public static OffsetInt parseOffsetInt(SDFNode node, String value)throws Exception
	{
	    int int_x = 0;
	    int int_y = 0;
	    
		// Splits at the first comma; "3,-4" gives x=3, y=-4. Integer.parseInt does not trim, so
		// "3, -4" fails. These errors call node.throwException directly, so node must not be null.
		int sep_pos = value.indexOf(',');
		
		if(sep_pos < 0){
		    node.throwException("no offset seperator found");
		}
		
		try{
		    int_x = Integer.parseInt(value.substring(0,sep_pos));
		}
		catch(Exception e){
	         node.throwException("invalid x value for offset");
		}
		
        try{
            int_y = Integer.parseInt(value.substring(sep_pos+1));
        }
        catch(Exception e){
         node.throwException("invalid y value for offset");
        }
        
		return new OffsetInt(int_x, int_y);
	}

	public static OffsetDouble parseOffsetDouble(SDFNode node, String value)throws Exception
	{		
	    double double_x = 0.0;
	    double double_y = 0.0;
	    
		// Same split as parseOffsetInt, but for doubles. "1.5, 2" works because Double.valueOf
		// trims, giving (1.5, 2.0).
		int sep_pos = value.indexOf(',');
		
		if(sep_pos < 0){
		    node.throwException("no offset seperator found");
		}
		
		try{
		    double_x = Double.valueOf(value.substring(0,sep_pos)).doubleValue();
		}
		catch(Exception e){
	         node.throwException("invalid x value for offset");
		}
		
        try{
            double_y = Double.valueOf(value.substring(sep_pos+1)).doubleValue();
        }
        catch(Exception e){
         node.throwException("invalid y value for offset");
        }
        
		return new OffsetDouble(double_x, double_y);
	}

	public static Interval parseInterval(SDFNode node, String value)throws Exception
	{		
		// A null or empty value means no interval.
		if((value==null)||(value.length()==0)){
			return null;
		}

		double min;
		double max;

		SDFStringTokenizer tokenizer = SDFStringTokenizer.allocate();
		
		try{
		    tokenizer.reset(value, "\t\n\r\f ,");
	
	        String token;
	        
	        token = tokenizer.nextToken();
	        // Example: "* 10" gives min -Double.MAX_VALUE and max 10. "-" alone as the lower bound
	        // and "+" as the upper bound also mean open ends, while "-5" parses as a number.
	        // Tokens after the second are ignored.
	        if(token.equals("*") || token.equals("-")){
	            min = -Double.MAX_VALUE;
	        }else{
	            min = Double.parseDouble(token);
	        }
	        
	        token = tokenizer.nextToken();
            if(token.equals("*") || token.equals("+")){
                max = Double.MAX_VALUE;
            }else{
                max = Double.parseDouble(token);
            }		    
	        tokenizer.recycle();
	        
	        return new Interval(min, max);
		}
	    catch(Exception e){
	        // The tokenizer is recycled before throwing, so a failed parse still returns it.
	        tokenizer.recycle();
	        throwException(node, "Could not parse interval >"+value+"<");
	        return null;
	    }
	}

	/**
	 * Expects "family,size[,style]". Example: "Serif,12,bi" gives family Serif, size 12 and style
	 * 1|2 = 3. A size with spaces or letters makes Integer.parseInt throw directly, not through
	 * throwException.
	 */
	public static RenderFont parseFont(SDFNode node, String font_spec)throws Exception
	{
		String font_family;
		String font_style;
		String font_size;

		// parse label font
		{
		    SDFStringTokenizer tokenizer = SDFStringTokenizer.allocate();
			tokenizer.reset(font_spec,",");

			if(!tokenizer.hasMoreTokens()){
			    throwException(node, "no font family given");
			}
			font_family = tokenizer.nextToken();

			if(!tokenizer.hasMoreTokens()){
			    throwException(node, "no font size given");
			}
			font_size = tokenizer.nextToken();

			if(tokenizer.hasMoreTokens()) font_style = tokenizer.nextToken();
			else font_style = "";
			tokenizer.recycle();
		}

		int size = Integer.parseInt(font_size);
		int style = 0;

		// style letters 'a', 'b' and 'i' set the style flags 4, 1 and 2
		if(font_style.indexOf('a')>=0) style = style | 4;
		if(font_style.indexOf('b')>=0) style = style | 1;		
		if(font_style.indexOf('i')>=0) style = style | 2;

		return new RenderFont(font_family, style, size);
	}
	
	private static void throwException(SDFNode node, String msg)throws Exception
	{
	    // The node's own exception is preferred. If node is null, or node.throwException returns,
	    // a plain Exception with msg is thrown, so this method never returns normally.
	    if(node!=null){
	        node.throwException(msg);
	    }
	    throw new Exception(msg);
	}
	
}
