/*
 * Parses a width description into a WidthFunction, splitting tokens on whitespace, commas and
 * colons. No tokens yields a constant 1.0 and one token yields that constant; otherwise the tokens
 * are read as ppu and width pairs for WidthFunctionInterval.
 */
package com.galrodor.map.geomap.layout.street.width;

import com.galrodor.sdf.util.SDFStringTokenizer;

public class		WidthFunctionFactory
{
	static private final String	TOKSEP_WIDTH	= "\t\n\r\f ,:";


	public static WidthFunction getWidthFunction(String width_str) throws Exception
	{
		SDFStringTokenizer	tokenizer = SDFStringTokenizer.allocate();

		tokenizer.reset(width_str, TOKSEP_WIDTH);

		int	token_num = tokenizer.countTokens();

		if (token_num < 1)
		{
			return new WidthFunctionConstant(1.0);
		}
		else if (token_num == 1)
		{
			double	value = Double.valueOf(tokenizer.nextToken()).doubleValue();

			return new WidthFunctionConstant(value);
		}

		// this is not fail-safe and will throw an exception
		// if something goes wrong with the parsing
		token_num = (token_num / 2) * 2;

		double[]	intervals = new double[token_num];

		for (int i = 0; i < token_num; i++)
		{
			intervals[i] = Double.valueOf(tokenizer.nextToken()).doubleValue();
		}

		tokenizer.recycle();

		return new WidthFunctionInterval(intervals);
	}

}
