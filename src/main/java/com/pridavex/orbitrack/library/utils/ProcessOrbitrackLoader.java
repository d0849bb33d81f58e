package com.pridavex.orbitrack.library.utils;

import com.pridavex.orbitrack.api.orbiedge.business.class_orbitrack.XMLParserClass;
import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.map.classxml.OtClass;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the Orbitrack classes by id. A class is parsed from its XML in the static data the first
 * time it is asked for ("orbiedge_classes", keyed by class id; class 201 is the local class,
 * "global_config"/"local_class") and kept in memory afterwards.
 */
public class ProcessOrbitrackLoader {

	private static final Logger logger = LoggerFactory.getLogger(ProcessOrbitrackLoader.class);

	private static final int LOCAL_CLASS_ID = 201;

	private static final Map<Integer, OtClass> classCache = new ConcurrentHashMap<>();

	private ProcessOrbitrackLoader() {
	}

	/**
	 * @param classId the class id as a decimal string
	 * @see #getClassFromCache(int)
	 */
	public static OtClass getClassFromCache(String classId) {
		return getClassFromCache(Integer.parseInt(classId));
	}

	/**
	 * Returns the class with this id, or null when no class is stored under it or its XML cannot
	 * be read (the failure is logged, and the next call tries again).
	 */
	public static OtClass getClassFromCache(int classId) {
		OtClass otClass = classCache.get(classId);
		if (otClass == null) {
			try {
				StaticData classData = StaticDataModule.getSingleStaticData("orbiedge_classes", String.valueOf(classId));
				if (classData == null && classId == LOCAL_CLASS_ID) {
					classData = StaticDataModule.getSingleStaticData("global_config", "local_class");
				}
				if (classData != null) {
					otClass = XMLParserClass.parseOtClass(classData.getValue());
					if (otClass != null) {
						classCache.put(classId, otClass);
					}
				} else {
					logger.warn("No class {} in the static data", classId);
				}
			} catch (Exception e) {
				logger.error("Unable to load class " + classId, e);
			}
		}
		return otClass;
	}
}
