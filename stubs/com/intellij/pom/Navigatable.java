// Stand-in for the host platform's Navigatable.
package com.intellij.pom;

public interface Navigatable {
  void navigate(boolean requestFocus);
}
