// Stand-in for the platform scheduler's delivery type: how a scheduler call delivers its
// answer. Only STRING (plain values in the returned beans) is used.
package com.qualara.process.scheduling.types;

public class DeliveryType
{
	public static final DeliveryType STRING = new DeliveryType();

	private DeliveryType()
	{
	}
}
