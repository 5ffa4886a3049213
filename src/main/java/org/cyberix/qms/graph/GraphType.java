/*
 * Maps counter names to a chart kind: rtt, rto and rtt_var are line charts, while the other listed
 * counters and the unknown fallback are bar-rendered diagrams. DeviceGraph.createChart reads the
 * kind through getGraphType to choose its builder.
 */
package org.cyberix.qms.graph;

public enum GraphType {	
	rtt(Type.line),
	rto(Type.line),
	rtt_var(Type.line),	
	total_retrans(Type.diagram),
	BufferSizeLowCounter(Type.diagram),
	AverageFillBufferSize(Type.diagram),
	DownloadingBlockMaxTime(Type.diagram),
	MaxAverageDownloadingBlocksTime(Type.diagram),
	TSPacketsCounter(Type.diagram),
	InputDiscontinuityCounter(Type.diagram),
	TrafficDiscontinuityCounter(Type.diagram),
	InputSyncLossCounter(Type.diagram),
	InputTEICounter(Type.diagram),
	OutputOverflowCounter(Type.diagram),
	PTSOutputOverflowCounter(Type.diagram),
	unknown(Type.diagram);
	
	protected enum Type {diagram, line}
	
	private Type type;
	private GraphType(Type type) {
		this.type = type;
	}
	
	public Type getType() {
		return this.type;
	}
	
	/**
	 * Null or empty names throw IllegalArgumentException; any other name that does not exactly
	 * match a constant, case included, falls back to unknown and is drawn as a bar chart.
	 */
	public static GraphType getGraphType(String name) {
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("Illegal argument counterName\n");
		}
		GraphType graphType;
		try{
			graphType = GraphType.valueOf(name);
		} catch (IllegalArgumentException ex) {
			graphType = GraphType.unknown;
		}
		if (graphType == null) {
			graphType = GraphType.unknown;
		}
		return graphType;
	}
}
