// Stand-in for the host's request servers: one server, answering the functions of its name.
package com.tencent.common.wup.server;

import com.tencent.common.wup.WUPRequest;
import com.tencent.common.wup.WUPResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public abstract class WupServer {
    static final String DATA_DIR = "stubs/com/tencent/common/wup/server";

    // The answer, or null when the server has no such function.
    public abstract WUPResponse serve(WUPRequest request);

    // The rows of a data file kept beside these classes (a class-path resource, else the file under
    // the working directory): split at blanks into at most `columns` cells; '#' and blank lines skipped.
    static List<String[]> readTable(String name, int columns) {
        List<String[]> rows = new ArrayList<>();
        InputStream in = WupServer.class.getResourceAsStream(name);
        try {
            if (in == null) {
                in = new FileInputStream(new File(DATA_DIR, name));
            }
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        rows.add(line.split("\\s+", columns));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }
}
