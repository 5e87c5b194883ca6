/*
 * Checks OperatorThree's Splitter and Merger directly through ListCollector, with no running job.
 * The splitter must emit (text before the first colon, 1) and throw for a record with nothing
 * before its colon. The merger's JSON must match the pattern that JobsTest parses.
 */
package elsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.apache.flink.api.common.functions.util.ListCollector;
import org.apache.flink.api.java.tuple.Tuple2;
import org.junit.Test;

public class SplitterMergerTest {
    @Test
    public void splitterKeysOnTheTextBeforeTheFirstColonAndMergerFormatsJson() throws Exception {
        List<Tuple2<String, Integer>> pairs = new ArrayList<>();
        OperatorThree.Splitter splitter = new OperatorThree.Splitter();
        // The number after the colon is ignored: "north:42" still yields a count of 1, and a
        // record with no colon keys on the whole text.
        splitter.flatMap("north:42", new ListCollector<>(pairs));
        splitter.flatMap("north", new ListCollector<>(pairs));
        assertEquals(List.of(Tuple2.of("north", 1), Tuple2.of("north", 1)), pairs);
        // "::" has no text before its first colon; the splitter must throw rather than emit an
        // empty key.
        assertThrows(IndexOutOfBoundsException.class, () -> splitter.flatMap("::", new ListCollector<>(pairs)));

        List<String> json = new ArrayList<>();
        new OperatorThree.Merger().flatMap(Tuple2.of("north", 3), new ListCollector<>(json));
        assertEquals(List.of("{\"region\":\"north\", \"count\":3}"), json);
    }
}
