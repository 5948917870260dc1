package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.MainMvConf;

/**
 * Map nesting: a submap is shown on its parent map as a SUBMAP icon named after it.
 */
public final class MapHierarchy {

    /** Name of the map holding the SUBMAP icon of mapName, or null for a top map. */
    public static String parentOf(String mapName) {
        if (MainMvConf.mapList == null || mapName == null)
            return null;
        for (int i = 0; i < MainMvConf.mapList.size(); i++) {
            MapPage page = (MapPage) MainMvConf.mapList.elementAt(i);
            if (page.shapes == null || page.name.equalsIgnoreCase(mapName))
                continue;
            for (int j = 0; j < page.shapes.size(); j++) {
                AlarmRow icon = (AlarmRow) page.shapes.elementAt(j);
                if (icon.name.equalsIgnoreCase(mapName) && icon.type != null
                        && icon.type.equalsIgnoreCase("SUBMAP"))
                    return page.name;
            }
        }
        return null;
    }
}
