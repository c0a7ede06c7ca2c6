// Stand-in for the host platform's PositionTracker: where a popup goes, relative to a component.
package com.intellij.util.ui;

import com.intellij.openapi.Disposable;
import com.intellij.ui.awt.RelativePoint;
import javax.swing.JComponent;

public abstract class PositionTracker<T> {
  private final JComponent component;

  public PositionTracker(JComponent component) {
    this.component = component;
  }

  public final JComponent getComponent() {
    return component;
  }

  public abstract RelativePoint recalculateLocation(T object);

  public static class Static<T> extends PositionTracker<T> {
    private final RelativePoint point;

    public Static(RelativePoint point) {
      super(point != null && point.getOriginalComponent() instanceof JComponent c ? c : null);
      this.point = point;
    }

    @Override
    public RelativePoint recalculateLocation(T object) {
      return point;
    }
  }

  public interface Client<T> extends Disposable {
    void revalidate();

    void revalidate(PositionTracker<T> tracker);
  }
}
