/*
 * Maps keyboard keys and textual commands onto map navigation, and switches among named mouse
 * modes. init builds both tables from SDF properties: key mappings come from a keyMappings list,
 * and mouse modes are built from a mouseModes node whose entry named default becomes the fallback
 * mode. Key events look up a KeyMapping and run its press or release command string through
 * performCommand, which either issues a numeric navigator command or changes the current mouse
 * mode. Mouse events go to every enabled mode. setMouseMode always disables the old mode before it
 * enables the new one.
 */
package com.galrodor.map.geomap.gui.control;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.gui.KeyEvent;
import com.galrodor.map.geomap.gui.KeyListener;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.MapInteraction;
import com.galrodor.map.geomap.gui.MapNavigator;
import com.galrodor.map.geomap.gui.MouseEvent;
import com.galrodor.map.geomap.gui.MouseListener;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

public class MapControllerInteraction extends MapInteraction implements KeyListener, MouseListener {
    /**
     * Separators for performCommand, so that a command like setMouseMode(measure) splits into the
     * call name and its argument.
     */
    private final static String TOKSEP_COMMAND = "(), ";

    /**
     * Pointer position from the last move event (type 0), updated before the event reaches any
     * mode.
     */
    double mouse_x = 0, mouse_y = 0;

    /**
     * Maps a mode name to its MouseMode; a name that is added twice keeps only the later mode.
     */
    Hashtable mouse_modes = new Hashtable();
    MouseMode default_mouse_mode = null;
    /**
     * The selected mode; it stays set across disable, so a later enable turns the same mode back
     * on.
     */
    MouseMode current_mouse_mode = null;

    /**
     * Maps an Integer key code to its KeyMapping; dispose sets this to null.
     */
    Hashtable key_mappings = new Hashtable();

    /**
     * Clears both tables and disables any current mode first, so calling init again starts from an
     * empty controller. A mode that fails to build is logged and skipped, and the remaining modes
     * are still read.
     */
    public void init(SDFNode props, StreamLocator locator) throws Exception {
        key_mappings.clear();
        mouse_modes.clear();
        setMouseMode(null);
        default_mouse_mode = null;

        Vector key_maps = props.getVector("keyMappings", null);
        if(key_maps != null) {
            Enumeration elements = key_maps.elements();
            while(elements.hasMoreElements()) {
                SDFNode map_props = (SDFNode)elements.nextElement();
                int key_code = map_props.getInteger("keyCode");
                String on_press = map_props.getString("onPress", null);
                String on_release = map_props.getString("onRelease", null);
                addKeyMapping(key_code, on_press, on_release);
            }
        }

        // Without a mouseModes node the method returns here, keeping the key mappings already read
        // and leaving no default mode.
        SDFNode modes_props = props.getSDFNode("mouseModes", null);
        if(modes_props == null) {
            return;
        }

        Enumeration keys = modes_props.getKeys();
        while(keys.hasMoreElements()) {
            String name = (String)keys.nextElement();
            SDFNode mode_props = modes_props.getSDFNode(name);
            try {
                MouseMode mode = (MouseMode)SDFUtil.getInstance(mode_props,
                                                                locator,
                                                                MouseMode.class);
                addMouseMode(name, mode);

                // Only the entry literally named default becomes the fallback that enable selects
                // when no mode is current.
                if(name.equals("default")) {
                    default_mouse_mode = mode;
                }
            }
            catch(Exception ex) {
                Debug.warning("cannot initialize mouse mode '"+name+"'");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Falls back to the default mode when none has been chosen; if no default was configured
     * either, no mode is enabled.
     */
    public void enable(MapComponent map_component) {
        super.enable(map_component);
        if(current_mouse_mode == null) {
            current_mouse_mode = default_mouse_mode;
        }
        if(current_mouse_mode != null) {
            current_mouse_mode.setEnabled(true);
        }
    }

    /**
     * Only modes that are NavigationMode instances are affected; other mode types are ignored.
     */
    public void enableDragToMove(boolean value) {
        Enumeration modes = mouse_modes.elements();
        while(modes.hasMoreElements()) {
            Object o = modes.nextElement();
            if(o instanceof NavigationMode) {
                ((NavigationMode)o).enableMoveWhenDragged(value);
            }
        }
    }

    /**
     * Disables the current mode without clearing current_mouse_mode, so enable restores it.
     */
    public void disable() {
        if(current_mouse_mode != null) {
            current_mouse_mode.setEnabled(false);
        }
    }

    public MapComponent getMapComponent() {
        return map_component;
    }

    public StreetMapRenderable getMapRenderable() {
        return map_component.getMapRenderable();
    }

    public MapNavigator getNavigator() {
        return map_component.getMapNavigator();
    }

    /**
     * Gives the mode its back-reference to this controller before storing it under name, which
     * replaces any mode already registered under that name.
     */
    public void addMouseMode(String name, MouseMode mode) {
        mode.setMapController(this);
        mouse_modes.put(name, mode);
    }

    /**
     * Keeps one mapping per key code, so a second call for the same code replaces the first.
     * Either command may be null, and then that key edge is not handled.
     */
    public void addKeyMapping(int key_code, String on_press, String on_release) {
        key_mappings.put(new Integer(key_code),
                         new KeyMapping(this, key_code, on_press, on_release));
    }

    /**
     * The first token selects the action. The eight move_* names, zoom_in, zoom_out, turn_left,
     * turn_right and set_north each pass a fixed number to navigateCommand; for example,
     * move_right sends 3. setMouseMode takes a mode name as its second token. Unknown calls are
     * only logged.
     */
    public void performCommand(String command) {
        // The tokenizer comes from a pool and is handed back by recycle at the end of the method.
        SDFStringTokenizer tokenizer = SDFStringTokenizer.allocate();
        tokenizer.reset(command, TOKSEP_COMMAND);

        try {
            String call = tokenizer.nextToken();

            MapNavigator navigator = map_component.getMapNavigator();

            if(call.equals("move_up")) {
                navigator.navigateCommand(1);
            }
            else if(call.equals("move_down")) {
                navigator.navigateCommand(5);
            }
            else if(call.equals("move_left")) {
                navigator.navigateCommand(7);
            }
            else if(call.equals("move_right")) {
                navigator.navigateCommand(3);
            }
            else if(call.equals("move_up_right")) {
                navigator.navigateCommand(2);
            }
            else if(call.equals("move_up_left")) {
                navigator.navigateCommand(8);
            }
            else if(call.equals("move_down_right")) {
                navigator.navigateCommand(4);
            }
            else if(call.equals("move_down_left")) {
                navigator.navigateCommand(6);
            }
            else if(call.equals("zoom_in")) {
                navigator.navigateCommand(9);
            }
            else if(call.equals("zoom_out")) {
                navigator.navigateCommand(10);
            }
            else if(call.equals("turn_left")) {
                navigator.navigateCommand(12);
            }
            else if(call.equals("turn_right")) {
                navigator.navigateCommand(13);
            }
            else if(call.equals("set_north")) {
                navigator.navigateCommand(11);
            }
            else if(call.equals("theme_reload")) {
                Debug.warning("theme reload not supported yet");
            }
            else if(call.equals("setMouseMode")) {
                String mode_name = tokenizer.nextToken();

                // The word null is compared as text, so setMouseMode(null) in a key mapping
                // switches the current mode off.
                if(mode_name.equals("null")) {
                    setMouseMode(null);
                }
                else {
                    MouseMode mode = (MouseMode)mouse_modes.get(mode_name);

                    if(mode == null) {
                        Debug.warning("Unknown mouse mode: "+mode_name);
                    }
                    else if(mode != current_mouse_mode) {
                        setMouseMode(mode);
                    }
                }
            }
            else {
                Debug.warning("Unknown command: "+call);
            }
        }
        catch(NoSuchElementException ex) {
            Debug.warning("Invalid map controller command: "+command);
        }

        tokenizer.recycle();
    }

    /**
     * Disables the old mode before it enables the new one; passing null just disables the current
     * mode.
     */
    public void setMouseMode(MouseMode mode) {
        if(current_mouse_mode != null) {
            current_mouse_mode.setEnabled(false);
        }

        current_mouse_mode = mode;

        if(current_mouse_mode != null) {
            current_mouse_mode.setEnabled(true);
        }
    }

    /**
     * Every registered mode whose isEnabled returns true receives the event, in the Hashtable's
     * unspecified order. The method always returns false, so it never reports the event as
     * consumed.
     */
    public boolean handleMouseEvent(MouseEvent event) {
        // type 0: mouse moved
        if(event.type == 0) {
            mouse_x = event.pos_x;
            mouse_y = event.pos_y;
        }

        Enumeration modes = mouse_modes.elements();
        while(modes.hasMoreElements()) {
            MouseMode mode = (MouseMode)modes.nextElement();
            if(mode.isEnabled()) {
                mode.handleMouseEvent(event);
            }
        }
        return false;
    }

    /**
     * Returns true only when the key code has a mapping with a command for that edge. For example,
     * a key with only onPress set runs that command on press and returns false on release.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        // type 1: key pressed, type 2: key released
        if(event.type == 1) {
            KeyMapping mapping =
                (KeyMapping)key_mappings.get(new Integer(event.code));
            if(mapping != null && mapping.on_press != null) {
                performCommand(mapping.on_press);
                return true;
            }
        }
        else if(event.type == 2) {
            KeyMapping mapping =
                (KeyMapping)key_mappings.get(new Integer(event.code));
            if(mapping != null && mapping.on_release != null) {
                performCommand(mapping.on_release);
                return true;
            }
        }
        return false;
    }

    /**
     * Disables the current mode first, then disposes every mode and key mapping; super.dispose
     * runs last, after the modes and mappings have been released.
     */
    public void dispose() {
        setMouseMode(null);

        Enumeration modes = mouse_modes.elements();
        while(modes.hasMoreElements()) {
            MouseMode mode = (MouseMode)modes.nextElement();
            mode.dispose();
        }

        default_mouse_mode = null;

        if(key_mappings != null) {
            Enumeration mappings = key_mappings.elements();
            while(mappings.hasMoreElements()) {
                KeyMapping mapping = (KeyMapping)mappings.nextElement();
                mapping.dispose();
            }
            key_mappings = null;
        }

        super.dispose();
    }

}
