// Stand-in for the host platform's VirtualFile: a file or folder on the local disk.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.UserDataHolderBase;
import java.io.File;
import java.util.Arrays;
import java.util.Objects;

public class VirtualFile extends UserDataHolderBase {
  private final File file;

  public VirtualFile(File file) {
    this.file = file;
  }

  public String getPath() {
    return file.getPath().replace(File.separatorChar, '/');
  }

  public String getName() {
    return file.getName();
  }

  public boolean isDirectory() {
    return file.isDirectory();
  }

  /**
   * Checked against the disk on each call here; the platform's file turns invalid once deleted and
   * stays so.
   */
  public boolean isValid() {
    return file.exists();
  }

  public VirtualFile getParent() {
    File parent = file.getParentFile();
    return parent == null ? null : new VirtualFile(parent);
  }

  public VirtualFile[] getChildren() {
    File[] children = file.listFiles();
    if (children == null) return new VirtualFile[0];
    Arrays.sort(children);
    return Arrays.stream(children).map(VirtualFile::new).toArray(VirtualFile[]::new);
  }

  public File toFile() {
    return file;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VirtualFile && ((VirtualFile)o).file.equals(file);
  }

  @Override
  public int hashCode() {
    return Objects.hash(file);
  }

  @Override
  public String toString() {
    return "file://" + getPath();
  }
}
