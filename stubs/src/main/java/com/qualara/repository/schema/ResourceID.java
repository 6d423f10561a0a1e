// Stand-in for the platform's repository resource id: names an item by its id.
package com.qualara.repository.schema;

public class ResourceID extends ResourceIdentifier
{
}
