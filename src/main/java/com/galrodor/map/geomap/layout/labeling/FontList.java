package com.galrodor.map.geomap.layout.labeling;

import com.galrodor.map.geomap.geo.Interval;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Vector;

/**
 * 
 * List of fonts, selected by:
 * 1. draw font size
 * 2. display magnification in PPU
 * 
 * <br/>
 * the real font size depends on the general magnification of the transformation <br/>
 * <br/>
 * priority: sizeIntervall,PPUIntervall
 * 
 */
public class FontList {
    /**
     * FontEntry array
     */
    ObjectBuffer font_entries = new ObjectBuffer();
    
    public FontList() {
    }
    
    /**
     * <pre>
     * <b>needed parameters:</b>
     *   fontList      //list of Fonts of different sizes (alternative)
     *   fontAuto      //for fontAuto : minSize,maxSize,stepSize,widthScale (alternative)
     *   font          //for single fonts
     * </pre>
     * 
     */
    public FontList(SDFNode props) throws Exception {
        init(props);
    }
    
    /**
     * Only one source is used, in this order: fontList, then fontAuto, then a single font.
     */
    private void init(SDFNode props) throws Exception {
        Vector font_list_props = props.getVector("fontList", null);
        if (font_list_props != null) {
            initFontList(font_list_props);
        } else {
            SDFNode font_auto = props.getSDFNode("fontAuto", null);
            if (font_auto != null) {
                initFontAuto(font_auto);
            } else {
                setSingleFont(SDFUtil.getFont(props, "font"));
            }
        }
    }
    
    /**
     * Each element must be an SDFNode, and an element without a font throws. Entries keep the
     * listed order, which is their lookup priority because getFont returns the first match.
     */
    private void initFontList(Vector props) throws Exception {
        for (Enumeration keys = props.elements(); keys.hasMoreElements();) {
            SDFNode sub_props = (SDFNode) keys.nextElement();
            FontEntry fontEntry = new FontEntry();
            fontEntry.init(sub_props);
            
            if (fontEntry.font != null) {
                font_entries.addObject(fontEntry);
            } else {
                sub_props.throwException("no font defined");
            }
        }
    }
    
    /**
     * Example: minSize 10, maxSize 14, stepSize 2, widthScale 2 gives 10 for [0,5], 12 for [5,6]
     * and 14 for [6,MAX]. Neighbouring entries share their boundary value, and the earlier entry
     * wins it.
     */
    private void initFontAuto(SDFNode props) throws Exception {
        int minSize = props.getInteger("minSize");
        int maxSize = props.getInteger("maxSize");
        int stepSize = props.getInteger("stepSize", 1);
        double autoScale = props.getDouble("widthScale", 1.0);
        RenderFont font = SDFUtil.getFont(props, "font");
        
        // This leaves the list empty, so getFont returns null and startLabeling draws nothing.
        if (minSize > maxSize) {
            return;
        }
        // This entry has no size interval, so it matches every size.
        if (minSize == maxSize) {
            font_entries.addObject(new FontEntry(new RenderFont(font.getFamily(), font.getStyle(), minSize)));
            return;
        }
        
        RenderFont newFont = new RenderFont(font.getFamily(), font.getStyle(), minSize);
        FontEntry fontEntry = new FontEntry(newFont);
        fontEntry.setSizeInterval(0, minSize / autoScale);
        font_entries.addObject(fontEntry);
        
        // Only sizes strictly between minSize and maxSize are generated here. Each interval starts
        // where the previous one ended.
        for (int size = minSize + stepSize; size < maxSize; size += stepSize) {
            double minWidth = (size - stepSize) / autoScale;
            double maxWidth = size / autoScale;
            
            newFont = new RenderFont(font.getFamily(), font.getStyle(), (int) size);
            fontEntry = new FontEntry(newFont);
            fontEntry.setSizeInterval(minWidth, maxWidth);
            font_entries.addObject(fontEntry);
        }
        
        newFont = new RenderFont(font.getFamily(), font.getStyle(), maxSize);
        fontEntry = new FontEntry(newFont);
        fontEntry.setSizeInterval((maxSize - stepSize) / autoScale, Double.MAX_VALUE);
        font_entries.addObject(fontEntry);
    }
    
    /**
     * clears the font list and fills with the specified font
     */
    public void setSingleFont(RenderFont font) {
        font_entries.clear();
        font_entries.addObject(new FontEntry(font));
    }
    
    /**
     * @param size
     *            is the relative size of a font
     * @return the font that fits the given constraints betwenn size and transform, null if no font fills the size params
     */
    public RenderFont getFont(double size, DrawPointTransformation transform) {
        // read the PPU magnification once before the loop
        double ppu = transform.mag_ppu;
        // Entries are tested in list order. A null interval accepts any value, and both bounds are
        // inclusive.
        for (int i = 0; i < font_entries.size; i++) {
            FontEntry fontEntry = (FontEntry) font_entries.obj[i];
            Interval interval = fontEntry.size_interval;
            
            if (interval == null || !(size > interval.max || size < interval.min)) {
                // size is ok
                // now check PPU
                interval = fontEntry.ppu_interval;
                if (interval == null || !(ppu > interval.max || ppu < interval.min)) {
                    // ppu is ok
                    
                    double transform_mag = transform.generalMagnification;
                    // At magnification 1 the base font is returned and mag_font is left unchanged.
                    if (transform_mag == 1) {
                        return fontEntry.font;
                    }
                    // Each entry caches one scaled font, which is rebuilt only when the
                    // magnification changes. The size is truncated, e.g. 11 * 1.3 = 14.3 becomes
                    // 14.
                    if (transform_mag != fontEntry.magnification) {
                        // new magnification -> create new font
                        fontEntry.mag_font = new RenderFont(fontEntry.font.getFamily(), fontEntry.font.getStyle(), (int) (fontEntry.font
                            .getSize() * transform_mag));
                        fontEntry.magnification = transform_mag;
                    }
                    return fontEntry.mag_font;
                    
                }
            }
        }
        return null;
    }
    
    /**
     * FontEntry describe a special font with additional info about the valid size intervalls
     */
    private class FontEntry {
        /**
         * the size interval for wich this font is valid
         */
        private Interval size_interval = null;
        /**
         * the PPU interval for wich this font is valid
         */
        private Interval ppu_interval = null;
        
        /**
         * the base size
         */
        RenderFont font = null;
        /**
         * magnification of mag_font
         */
        double magnification = 1.0;
        RenderFont mag_font = null;
        
        FontEntry() {
        }
        
        FontEntry(RenderFont argFont) {
            font = argFont;
        }
        
        /**
         * Init of a FontEntry
         * 
         * <pre>
         * <b>needed parameters:</b>
         *   size           //valid size interval
         *   ppu            //valid display magnification interval
         *   font           //the font of the base size
         * </pre>
         */
        void init(SDFNode props) throws Exception {
            size_interval = SDFUtil.getInterval(props, "size", null);
            ppu_interval = SDFUtil.getInterval(props, "ppu", null);
            font = SDFUtil.getFont(props, "font");
        }
        
        void setSizeInterval(double min, double max) {
            size_interval = new Interval(min, max);
        }
    }
}
