package org.eclipse.core.runtime;

import java.io.File;

/**
 * Stand-in for the Eclipse 2.x path: a file system path.
 */
public class Path implements IPath {
    private final File file;

    public Path(String path) {
        file = new File(path);
    }

    @Override
    public IPath append(String path) {
        return new Path(new File(file, path).getPath());
    }

    @Override
    public String toOSString() {
        return file.getPath();
    }
}
