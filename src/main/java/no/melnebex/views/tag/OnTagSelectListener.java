package no.melnebex.views.tag;

import java.util.List;

/**
 * Told the positions of all selected tags, in ascending order, after each tap on a tag.
 */
public interface OnTagSelectListener {
	/**
	 * selectedList is a new copy on each call, and empty when the tap cleared the last selected
	 * tag.
	 */
	void onItemSelect(FlowTagLayout parent, List<Integer> selectedList);
}
