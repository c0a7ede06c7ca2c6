// Stand-in for the host platform's Configurable: a named settings page, declared as an application or project extension.
package com.intellij.openapi.options;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

import java.awt.Component;

public interface Configurable extends UnnamedConfigurable {
  ExtensionPointName<ConfigurableEP> APPLICATION_CONFIGURABLE = ExtensionPointName.create("com.intellij.applicationConfigurable");
  ExtensionPointName<ConfigurableEP> PROJECT_CONFIGURABLE = ExtensionPointName.create("com.intellij.projectConfigurable");

  String getDisplayName();

  interface TopComponentProvider {
    Component getCenterComponent(TopComponentController controller);
  }

  interface TopComponentController {
    void setLeftComponent(Component component);

    void showProject(boolean hasProject);

    void setProject(Project project);
  }
}
