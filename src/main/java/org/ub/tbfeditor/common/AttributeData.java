/*
 * Holds an ordered list of value and description pairs plus the index of a default entry, from
 * which parallel value and description arrays are read. Entries come from string arrays or from
 * TBFStrings.NodeStringData. sort keeps the default index on the same entry after reordering.
 */
package org.ub.tbfeditor.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AttributeData {
	
	public class ValueDescription {
		public ValueDescription(String value2, String string) {
			this.value = value2;
			this.description = string;
		}
		public String value;
		public String description;
	}

	private ArrayList<ValueDescription> values = new ArrayList<>();
	/**
	 * Index into values of the default entry. -1 means none, and sort treats any index outside the
	 * list as none.
	 */
	int defaultvalue = -1;
	
	public AttributeData() {
		;
	}

	/**
	 * Only this object's own entries are sorted. The entries of data are appended afterwards in
	 * their existing order, as the same ValueDescription objects.
	 */
	public AttributeData(String[] values, String[] descriptions, int i, AttributeData data) {
		this(values, descriptions, i);
		this.sort();
		this.values.addAll(data.values);
	}
	
	public AttributeData(String[] values, String[] descriptions, int i, AttributeData data, Comparator<String> c) {
		this(values, descriptions, i);
		this.sort(c);
		this.values.addAll(data.values);
	}
	
	/**
	 * descriptions must be at least as long as values, or setValues throws
	 * ArrayIndexOutOfBoundsException. The default index i refers to the given arrays before any
	 * sorting.
	 */
	public AttributeData(String[] values, String[] descriptions, int i) {
		this();
		setValues(values, descriptions);
		defaultvalue = i;
	}

	public AttributeData(TBFStrings.NodeStringData data[], String defaultvalue) {
		this();
		ArrayList<String> values = new ArrayList<>(),
				descriptions = new ArrayList<>();
		// Starting at 0 makes the first entry the default when no name matches; sort then moves
		// the index along with that entry.
		this.defaultvalue = 0;
		for (TBFStrings.NodeStringData d : data) {
			// The index is the current list size, which is the position of the entry about to be
			// added. If several names match, the last one wins.
			if (d.name.equals(defaultvalue))
				this.defaultvalue = this.values.size();
			// Descriptions read "name - description", for example "x - y", or just the name when
			// the description is empty.
			this.values.add(new ValueDescription(d.name, d.name + (d.description.equals("") ? "" : (" - " + d.description))));
		}
		setValues(values, descriptions);
		this.sort();
	}

	public AttributeData(Collection<TBFStrings.NodeStringData> dataList, String def) {
		this(dataList.toArray(new TBFStrings.NodeStringData[0]), def);
	}

	public void remove(int i) {
		// Later entries shift down by one index.
		values.remove(i);
	}

	public void add(String value, String description) {
		values.add(new ValueDescription(value, description));
	}

	/**
	 * Sorts by value, ignoring case.
	 */
	public void sort() {
		sort(String.CASE_INSENSITIVE_ORDER);
	}
	
	/**
	 * Collections.sort is stable, so tied values keep their insertion order. The default follows
	 * its value to the new index.
	 */
	public void sort(Comparator<String> c) {
		// The default entry is captured before sorting. ValueDescription does not override equals,
		// so indexOf finds that exact object again.
		ValueDescription def = defaultvalue >= 0 && defaultvalue < values.size() ? values.get(defaultvalue) : null;
		Collections.sort(values, new Comparator<ValueDescription>(){
			@Override
			public int compare(ValueDescription o1, ValueDescription o2) {
				return c.compare(o1.value, o2.value);
			}});
		if (def != null) defaultvalue = values.indexOf(def);
	}

	public String[] getDescriptions() {
		ArrayList<String> result = new ArrayList<>();
		for (ValueDescription v: values) {
			result.add(v.description);
		}
		return result.toArray(new String[0]);
	}

	/**
	 * Appends entries with empty descriptions without clearing the existing ones. The other
	 * setValues overloads also append.
	 */
	public void setValues(String[] values) {
		for (String s: values) {
			add(s, "");
		}
	}

	public void setValues(String[] values, String[] descriptions) {
		for (int i = 0; i < values.length; ++i) {
			add(values[i], descriptions[i]);
		}
	}

	public void setValues(List<String> values, List<String> descriptions) {
		for (int i = 0; i < values.size(); ++i) {
			add(values.get(i), descriptions.get(i));
		}
	}

	/**
	 * The result is parallel to getDescriptions: the same index refers to the same entry.
	 */
	public String[] getValues() {
		ArrayList<String> result = new ArrayList<>();
		for (ValueDescription v: values) {
			result.add(v.value);
		}
		return result.toArray(new String[0]);
	}
}
