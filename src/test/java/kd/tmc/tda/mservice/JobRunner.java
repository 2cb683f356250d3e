/*
 * Test helper that fills date tokens into a job data file, hands a temporary copy to the launcher
 * along with the caller's arguments, and reads the result map the launcher returns. run comes
 * first; saved, deleted, where, number and amount only read that map, which holds a "saved" map of
 * entity name to record maps and a "deleted" map of entity name to ids.
 */
package kd.tmc.tda.mservice;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.stub.Launcher;

/**
 * Runs a job through the launcher, as a user does, on a data file of src/test/resources/jobs. In
 * the data, {day:N} stands for today plus N days, {min:N} for now plus N minutes, {month:N} for
 * the first day of the month N months away, and {year:N} / {period:N} for that month's year and
 * month number.
 */
public final class JobRunner {

    /**
     * Group 1 is the token kind and group 2 a signed count, so {day:-3} matches, while {day:+3}
     * and {week:1} are left as written.
     */
    private static final Pattern TOKEN = Pattern.compile("\\{(day|min|month|year|period):(-?\\d+)}");

    private JobRunner() {
    }

    public static Map<String, Object> run(String dataFile, String... args) throws Exception {
        // The resolved text goes into a temp file removed when the JVM exits, so the resource is
        // never rewritten and each run sees dates relative to its own clock.
        Path data = Files.createTempFile("job", ".json");
        data.toFile().deleteOnExit();
        Files.write(data, resolve(dataFile).getBytes(StandardCharsets.UTF_8));
        // --data and the temp path come first, and the caller's args, such as "task", a class name
        // and a JSON parameter, follow them.
        List<String> all = new ArrayList<>(Arrays.asList("--data", data.toString()));
        all.addAll(Arrays.asList(args));
        return Launcher.run(all.toArray(new String[0]));
    }

    private static String resolve(String dataFile) throws Exception {
        String text;
        try (InputStream in = JobRunner.class.getResourceAsStream("/jobs/" + dataFile)) {
            // A name found under /jobs on the classpath wins; otherwise dataFile is read as a file
            // path, which is how a test feeds one run's --out file into the next run.
            text = in == null ? new String(Files.readAllBytes(new java.io.File(dataFile).toPath()), StandardCharsets.UTF_8)
                    : new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        Matcher m = TOKEN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int n = Integer.parseInt(m.group(2));
            Calendar c = Calendar.getInstance();
            String value;
            switch (m.group(1)) {
                case "day":
                    c.add(Calendar.DAY_OF_MONTH, n);
                    value = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
                    break;
                case "min":
                    c.add(Calendar.MINUTE, n);
                    value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
                    break;
                default:
                    // Setting day 1 first makes {month:N} print the first of a month. On 15 March
                    // 2026, {month:-2} gives 2026-01-01, {year:-3} gives 2025 and {period:-3}
                    // gives 12.
                    c.set(Calendar.DAY_OF_MONTH, 1);
                    c.add(Calendar.MONTH, n);
                    value = "month".equals(m.group(1)) ? new SimpleDateFormat("yyyy-MM-dd").format(c.getTime())
                            : String.valueOf("year".equals(m.group(1)) ? c.get(Calendar.YEAR) : c.get(Calendar.MONTH) + 1);
            }
            // appendReplacement would read $ or \ in value as group references; the dates and
            // numbers built here contain neither.
            m.appendReplacement(sb, value);
        }
        return m.appendTail(sb).toString();
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> saved(Map<String, Object> out, String entity) {
        // An entity with nothing saved gives an empty list instead of null, so callers can stream
        // or size it directly.
        List<Map<String, Object>> records = ((Map<String, List<Map<String, Object>>>) out.get("saved")).get(entity);
        return records == null ? Collections.emptyList() : records;
    }

    @SuppressWarnings("unchecked")
    public static List<Long> deleted(Map<String, Object> out, String entity) {
        Collection<Long> ids = ((Map<String, Collection<Long>>) out.get("deleted")).get(entity);
        // Copied into a list so that assertEquals(Arrays.asList(55L), ...) compares by
        // List.equals, whatever collection type the launcher used.
        return ids == null ? Collections.emptyList() : new ArrayList<>(ids);
    }

    public static long number(Map<String, Object> record, String field) {
        // Widening to long makes an id held as Integer or as Long compare the same way.
        return ((Number) record.get(field)).longValue();
    }

    /** The saved records of the entity whose field equals the value. */
    public static List<Map<String, Object>> where(Map<String, Object> out, String entity, String field, Object value) {
        // Both sides go through String.valueOf, so where(out, e, "org", 100) matches an org held
        // as 100L, and a null value matches an absent field.
        return saved(out, entity).stream().filter(r -> String.valueOf(value).equals(String.valueOf(r.get(field))))
                .collect(Collectors.toList());
    }

    public static BigDecimal amount(Object value) {
        // stripTrailingZeros makes equal amounts match regardless of scale: 163.00 and 163 both
        // become 163.
        return new BigDecimal(String.valueOf(value)).stripTrailingZeros();
    }
}
