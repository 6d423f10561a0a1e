// Stand-in for the platform's repository delivery type: how getFile delivers content (MIME = as an attachment).
package com.qualara.repository.schema.types;

public enum DeliveryType
{
	MIME
}
