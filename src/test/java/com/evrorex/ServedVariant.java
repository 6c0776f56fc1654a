/*
 * Builds a copy of stubs/server/data in a new temporary directory, mirroring folders and linking
 * every file to the sample except the one named. That one is copied, edited by the consumer and
 * written back before a stub server starts on the tree.
 */
package com.evrorex;

import com.evrorex.stub.StubServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Serves the sample data with one JSON file of it edited (a config variant); the other files are
 * links to the sample's.
 */
public class ServedVariant {

	public static HttpServer serve(String file, Consumer<ObjectNode> edit) throws IOException {
		Path from = Paths.get("stubs/server/data");
		Path to = Files.createTempDirectory("served-variant");
		try (Stream<Path> paths = Files.walk(from)) {
			paths.forEach(p -> {
				try {
					Path target = to.resolve(from.relativize(p).toString());
					if (Files.isDirectory(p)) {
						Files.createDirectories(target);
					} else if (from.relativize(p).toString().equals(file)) {
						Files.copy(p, target);
					} else {
						// Absolute targets keep the links valid from inside the temporary
						// directory.
						Files.createSymbolicLink(target, p.toAbsolutePath());
					}
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
		}
		ObjectMapper mapper = new ObjectMapper();
		File json = to.resolve(file).toFile();
		// The cast requires the file's top level to be a JSON object.
		ObjectNode root = (ObjectNode) mapper.readTree(json);
		edit.accept(root);
		mapper.writeValue(json, root);
		// StubServer.PORT is fixed, so any server already on it has to be stopped first.
		return StubServer.start(StubServer.PORT, to.toFile());
	}
}
