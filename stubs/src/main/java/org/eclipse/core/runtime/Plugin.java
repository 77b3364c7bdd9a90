package org.eclipse.core.runtime;

import java.io.File;

/**
 * Stand-in for the Eclipse 2.x plug-in class.
 */
public class Plugin {
    private final IPluginDescriptor descriptor;

    public Plugin(IPluginDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public IPluginDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * A folder of this plug-in's own under the workDir system property, or under the temp folder.
     */
    public IPath getStateLocation() {
        String base = System.getProperty("workDir", System.getProperty("java.io.tmpdir"));
        return new Path(new File(base).getAbsolutePath()).append(".metadata").append(descriptor.getUniqueIdentifier());
    }
}
