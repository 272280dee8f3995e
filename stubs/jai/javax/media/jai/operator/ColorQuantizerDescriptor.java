/*
 * Reduces an image to an indexed palette by median cut; unlike JAI, whose create returns a
 * RenderedOp that is computed on demand, this computes the whole image at once and returns a
 * BufferedImage, and NEUQUANT is a String here where JAI declares it a ColorQuantizerType.
 */
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.HashMap;

/**
 * Stand-in for JAI's ColorQuantizerDescriptor (JAI is not on Maven Central), with only what
 * GeoMapTiler.writeImage calls. Whatever algorithm is asked for, it quantizes by median cut: the
 * colour box with the widest channel range is split at its median until there are maxColorNum
 * boxes; each pixel gets the mean colour of its box. The other parameters are not used.
 */
public class ColorQuantizerDescriptor {
	public static final String NEUQUANT = "NEUQUANT";

	/** returns source reduced to at most maxColorNum (up to 256) ARGB colours as an indexed image */
	public static RenderedImage create(RenderedImage source0, Object algorithm, Integer maxColorNum,
			Integer upperBound, Object roi, Integer xPeriod, Integer yPeriod, RenderingHints hints) {
		BufferedImage image = (source0 instanceof BufferedImage) ? (BufferedImage)source0
			: new BufferedImage(source0.getColorModel(), source0.copyData(null), false, null);
		int width = image.getWidth(), height = image.getHeight();
		int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		int[] colors = (int[])pixels.clone();
		int max = Math.min(maxColorNum.intValue(), 256);

		// boxes are ranges of colors: box i is [bounds[i], bounds[i+1])
		int[] bounds = new int[max+1];
		bounds[1] = colors.length;
		int box_num = 1;
		while(box_num < max) {
			int best = -1, best_shift = 0, best_range = 0;
			for(int i=0;i<box_num;i++) {
				for(int shift=0;shift<32;shift+=8) {
					int min = 255, top = 0;
					for(int k=bounds[i];k<bounds[i+1];k++) {
						int c = (colors[k] >>> shift) & 0xff;
						if(c < min) min = c;
						if(c > top) top = c;
					}
					if(top-min > best_range) {
						best = i; best_shift = shift; best_range = top-min;
					}
				}
			}
			if(best < 0) break;
			int start = bounds[best], end = bounds[best+1];
			sort(colors, start, end, best_shift);
			// split below the median value, or above it when the median is the box's minimum
			int median = (colors[(start+end)/2] >>> best_shift) & 0xff;
			int split = start;
			while(((colors[split] >>> best_shift) & 0xff) < median) split++;
			if(split == start) while(((colors[split] >>> best_shift) & 0xff) == median) split++;
			System.arraycopy(bounds, best+1, bounds, best+2, box_num-best);
			bounds[best+1] = split;
			box_num++;
		}

		// palette of box means, and the box of every color
		byte[][] palette = new byte[4][box_num];
		HashMap box_of = new HashMap();
		for(int i=0;i<box_num;i++) {
			long[] sum = new long[4];
			for(int k=bounds[i];k<bounds[i+1];k++) {
				for(int c=0;c<4;c++) sum[c] += (colors[k] >>> (8*c)) & 0xff;
				box_of.put(Integer.valueOf(colors[k]), Integer.valueOf(i));
			}
			int n = Math.max(bounds[i+1]-bounds[i], 1);
			for(int c=0;c<4;c++) palette[c][i] = (byte)(sum[c]/n);
		}
		IndexColorModel model = new IndexColorModel(8, box_num, palette[2], palette[1], palette[0], palette[3]);
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, model);
		WritableRaster raster = result.getRaster();
		for(int k=0;k<pixels.length;k++) {
			raster.setSample(k % width, k / width, 0, ((Integer)box_of.get(Integer.valueOf(pixels[k]))).intValue());
		}
		return result;
	}

	/** counting sort of colors[start..end) by the channel at shift */
	static void sort(int[] colors, int start, int end, int shift) {
		int[] count = new int[257];
		for(int k=start;k<end;k++) count[((colors[k] >>> shift) & 0xff)+1]++;
		for(int c=0;c<256;c++) count[c+1] += count[c];
		int[] sorted = new int[end-start];
		for(int k=start;k<end;k++) sorted[count[(colors[k] >>> shift) & 0xff]++] = colors[k];
		System.arraycopy(sorted, 0, colors, start, sorted.length);
	}
}
