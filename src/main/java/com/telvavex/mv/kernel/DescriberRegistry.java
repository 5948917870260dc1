/*
 * Caches Describer objects by base name and creates each on first request, all under the shared
 * context lock. A static instance serves as the global registry. Other registries may take the
 * describer from the parent device when no local file exists.
 */
package com.telvavex.mv.kernel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import com.telvavex.util.AddressUtils;

public class DescriberRegistry 
{
static private Logger log = Logger.getLogger(DescriberRegistry.class);
    private final Map describers = new HashMap();
	private static final DescriberRegistry global = new DescriberRegistry("GlobalDescList");
	private final String name;
	
	public DescriberRegistry(String name)
    {
        this.name = name;
	}

	public static DescriberRegistry getGlobal() {
		return global;
	}

    /**
     * Returns the cached describer or builds one. An IOException yields null and caches nothing,
     * so the next call tries again.
     */
    final Describer getDescriber(String name_in, String flag, DeviceDesc parent) 
	{
		// Locking the shared context serializes this with any other code that locks the same
		// object.
		synchronized (MainMvConf.context) 
		{
			Describer desc;
			String baseName;
			if (name_in == null)
				throw new IllegalArgumentException();
            baseName = AddressUtils.baseName(name_in);

			if ((desc=(Describer)describers.get(baseName)) == null) 
			{
				if (parent != null && parent.parent != null) 
				{
					if (this != global) 
					{
						String path = FileUtil.resolvePath(name_in, "dso", flag, parent);
						// without a local file the describer comes from the parent device
						if (!FileUtil.fileExists(path)) 
							return parent.parent.getDataFor(name_in, "@"+parent.parent.config.path);
					}
				}
				try 
				{ // create describer	
					if (log.isDebugEnabled()) log.debug(this+" creating describer "+baseName);
					desc = new Describer(name_in, flag, parent);
					// The key is desc.getName() while lookups use baseName, so a later hit needs
					// the two to match.
					describers.put(desc.getName(), desc);
				} 
				catch (IOException e) 
				{
					desc = null;
				}

			}
			else if (log.isTraceEnabled()) log.trace(this+" - fetching describer "+desc);

			return desc;
		}
	}   

    public String toString() {
        return name;
    }
	
}
