// Stand-in for the platform's repository resource path: names an item by its path in a hierarchy.
package com.qualara.repository.schema;

import com.qualara.repository.schema.types.HierarchyType;

public class ResourcePath extends ResourceIdentifier
{
	private HierarchyType hierarchyType = HierarchyType.FOLDER;

	public HierarchyType getHierarchyType()
	{
		return hierarchyType;
	}

	public void setHierarchyType(HierarchyType hierarchyType)
	{
		this.hierarchyType = hierarchyType;
	}
}
