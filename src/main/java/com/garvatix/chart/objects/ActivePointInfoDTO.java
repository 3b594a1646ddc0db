/*
 * Immutable pair holding a chart point's time and its value.
 */
package com.garvatix.chart.objects;

/* package */class ActivePointInfoDTO {
	final long time;
	final double value;

	ActivePointInfoDTO(long time, double value) {
		this.time = time;
		this.value = value;

	}

}
