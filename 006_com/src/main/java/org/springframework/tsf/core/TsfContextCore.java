/*
 * Static readers over per-request holders. Each of the four tag lists (current or upstream, plain
 * or system) is passed through forScene into a new list. The downstream service name and the
 * custom metadata are passed straight through.
 */
package org.springframework.tsf.core;

import java.util.ArrayList;
import java.util.List;

import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.context.TsfCustomMetadataHolder;
import org.springframework.tsf.core.entity.Tag;

/**
 * The tags of the current request by the scene they are read for: unit routing reads the tags
 * flagged IN_UNIT, any other scene all of them.
 */
public class TsfContextCore {

	public static List<Tag> getCurrentTags(Tag.Scene scene) {
		return forScene(TsfCoreContextHolder.get().getTags(), scene);
	}

	public static List<Tag> getCurrentSystemTags(Tag.Scene scene) {
		return forScene(TsfCoreContextHolder.get().getSystemTags(), scene);
	}

	public static List<Tag> getUpstreamTags(Tag.Scene scene) {
		return forScene(TsfCoreContextHolder.get().getUpstreamTags(), scene);
	}

	public static List<Tag> getUpstreamSystemTags(Tag.Scene scene) {
		return forScene(TsfCoreContextHolder.get().getUpstreamSystemTags(), scene);
	}

	public static String getDownstreamServiceName() {
		return TsfCoreContextHolder.get().getDownstreamServiceName();
	}

	public static void putDownstreamServiceName(String downstreamServiceName) {
		TsfCoreContextHolder.get().setDownstreamServiceName(downstreamServiceName);
	}

	public static Object getCustomMetadata() {
		return TsfCustomMetadataHolder.get().getCustomMetadata();
	}

	/**
	 * Returns a new list, so a caller that changes the result leaves the holder's tags untouched.
	 */
	private static List<Tag> forScene(List<Tag> tags, Tag.Scene scene) {
		List<Tag> result = new ArrayList<>();
		for (Tag tag : tags) {
			// Example: tag a flagged IN_UNIT and tag b with no flags. Scene UNIT gives [a]; any
			// other scene, null included, gives [a, b], in their original order.
			if (scene != Tag.Scene.UNIT || tag.getFlags().contains(Tag.ControlFlag.IN_UNIT)) {
				result.add(tag);
			}
		}
		return result;
	}
}
