// Stand-in for the platform's repository hierarchy type: the folder tree or the credential definitions.
package com.qualara.repository.schema.types;

public enum HierarchyType
{
	FOLDER,
	CREDENTIAL
}
