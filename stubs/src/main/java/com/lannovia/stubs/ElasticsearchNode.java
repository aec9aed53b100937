package com.lannovia.stubs;

import java.nio.file.Files;
import java.util.List;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * A stand-in Elasticsearch server for running the example here: one Elasticsearch 5.6 node, cluster
 * ExampleES, transport on 127.0.0.1:9300 and HTTP on 127.0.0.1:9200, data in a temporary folder.
 */
public class ElasticsearchNode extends Node {

	public ElasticsearchNode() throws Exception {
		super(InternalSettingsPreparer.prepareEnvironment(Settings.builder()
				.put("cluster.name", "ExampleES")
				.put("path.home", Files.createTempDirectory("es").toString())
				.put("network.host", "127.0.0.1")
				.put("transport.tcp.port", 9300)
				.put("http.port", 9200)
				.put("transport.type", "netty4")
				.put("http.type", "netty4")
				.put("discovery.type", "single-node")
				.build(), null), List.of(Netty4Plugin.class));
	}

	public static void main(String[] args) throws Exception {
		new ElasticsearchNode().start();
		System.out.println("Elasticsearch node ExampleES on 127.0.0.1:9300 (transport) and 127.0.0.1:9200 (HTTP)");
		Thread.currentThread().join();
	}
}
