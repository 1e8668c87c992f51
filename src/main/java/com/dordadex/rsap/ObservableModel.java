/*
 * Wraps a PropertyChangeSupport whose source is the model itself. Subclasses fire changes through
 * changeSupport, and views register listeners for all properties or for one named property.
 */
package com.dordadex.rsap;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base of the models the views watch: listeners for every property or for one.
 */
public class ObservableModel {
    /**
     * Subclasses call firePropertyChange on it directly; PropertyChangeSupport skips an event
     * whose old and new values are equal and non-null.
     */
    protected final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public void addListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * A listener added here gets only events fired under this exact name, and removing it takes
     * the same name.
     */
    public void addListener(String property, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(property, listener);
    }

    public void removeListener(String property, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(property, listener);
    }
}
