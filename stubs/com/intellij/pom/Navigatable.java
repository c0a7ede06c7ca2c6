// Stand-in for the host platform's Navigatable.
package com.intellij.pom;

public interface Navigatable {
  void navigate(boolean requestFocus);

  default boolean canNavigate() {
    return true;
  }

  default boolean canNavigateToSource() {
    return canNavigate();
  }
}
