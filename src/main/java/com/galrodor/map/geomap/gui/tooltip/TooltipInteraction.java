/*
 * Shows a hover tooltip for the map once the pointer has rested for a configured delay. A type-0
 * mouse event clears any shown tooltip, stores the pointer position converted into render
 * coordinates and reschedules this object on the default TimerThread; hide-type events cancel the
 * schedule and clear the tooltip. When the timer fires, run passes a ShowTooltipRunnable to the
 * map component's asyncExec. showTooltipComponent looks up a tooltip for the stored position,
 * first from the map component and then from the feature under the point through the factory. The
 * overlay renderable is registered in enable, and disable takes it out again.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.MapInteraction;
import com.galrodor.map.geomap.gui.MouseEvent;
import com.galrodor.map.geomap.gui.MouseListener;
import com.galrodor.map.geomap.util.TimerThread;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;

public class TooltipInteraction extends MapInteraction
implements MouseListener, Initializable, Runnable {

    FeatureTooltipFactoryComposite  tooltip_factory;
    TooltipComponent tooltip_comp;
    long delay;
    TooltipRenderable   tooltip_renderable;

    /**
     * Render-space position of the latest type-0 event. handleMouseEvent writes it and
     * showTooltipComponent reads it, so the tooltip is placed where the pointer last rested.
     */
    DoublePoint last;

    public TooltipInteraction() {
        tooltip_factory = new FeatureTooltipFactoryComposite();
        tooltip_comp = null;
        delay = 1000;
        tooltip_renderable = null;

        tooltip_renderable = new TooltipRenderable();
        last = new DoublePoint();
    }


    public void init(SDFNode props, StreamLocator locator)
    throws Exception {
        // The delay falls back to 1000 when the properties omit it, which matches the constructor
        // default.
        this.delay = props.getInteger("delay", 1000);
        tooltip_factory.init(props, locator);
    }

    public void enable(MapComponent map_component) {
        super.enable(map_component);
        map_component.addOverlayRenderable(tooltip_renderable);
    }

    public void disable() {
        map_component.removeOverlayRenderable(tooltip_renderable);

        TimerThread thread = TimerThread.defaultTimer();
        if (thread != null) {
            thread.remove(this);
        }
    }

    public void reset() {
        setTooltipComponent(0, 0, null);
    }

    /**
     * Events are never consumed, since false is returned on every path. With no default timer the
     * event is ignored entirely.
     */
    public boolean handleMouseEvent(MouseEvent event) {
        TimerThread thread = TimerThread.defaultTimer();
        if (thread != null) {
            // event types 1, 2 and 4 hide the tooltip; type 0 schedules a new one
            if (event.type == 1
                || event.type == 2
                || event.type == 4) {
                thread.remove(this);
                reset();
            } else if (event.type == 0) {
                setTooltipComponent(0, 0, null);
                last.x = event.pos_x;
                last.y = event.pos_y;
                screenToRenderBounds(last);
                // Removing before appending leaves a single pending entry, so each new movement
                // restarts the delay.
                thread.remove(this);
                thread.append(delay, this);
            }
        }
        return false;
    }

    protected void screenToRenderBounds(DoublePoint point)
    {
        PerspectiveMatrix inv_mat = map_component.getInverseMatrix();
        if (inv_mat != null) {
            inv_mat.apply(point);
        }
    }

    protected void setTooltipComponent(double x, double y, TooltipComponent comp)
    {
        // Skips the update when nothing is shown and nothing is to be shown, so a plain movement
        // over empty map requests no rendering.
        if (tooltip_comp != null || comp != null) {
            tooltip_comp = comp;
            tooltip_renderable.setTooltipComponent(comp, x, y);
            tooltip_renderable.requestRendering();
        }
    }

    public void showTooltipComponent()
    {
        TooltipComponent comp = getTooltipComponent(last.x, last.y);
        setTooltipComponent(last.x, last.y, comp);
    }

    /**
     * Returns null when neither the map component nor the factory yields a tooltip.
     */
    public TooltipComponent getTooltipComponent(double x, double y)
    {
        TooltipComponent tooltip_comp = map_component.getTooltipComponent(x,y);
        if (tooltip_comp == null) {
            Feature feature = map_component.getFeatureAt(x,y,0);
            tooltip_comp = (feature == null ? null :
                tooltip_factory.createTooltipComponent(map_component, feature));
        }

        return tooltip_comp;
    }

    public void run() {
        map_component.asyncExec(new ShowTooltipRunnable(this));
    }
}
