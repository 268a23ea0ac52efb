/*
 * Collects usage events in memory and posts them in batches to a statistics collector over HTTP.
 * Request threads add events through the three log methods, which append to the list currently
 * held in an AtomicReference. Every twenty minutes sendEvents swaps in an empty list, merges equal
 * events into one counted record, and posts the records as JSON with a bearer token from
 * ProxyMappingsCache. The bean exists only when application.collect.statistics.url is set and
 * non-empty.
 */
package ee.belbevia.dogis.proxy.service;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import ee.belbevia.dogis.proxy.cluster.ProxyMappingsCache;

import java.net.URI;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
@ConditionalOnExpression("'${application.collect.statistics.url:}'!=''")
public class StatisticsCollectorService {
    /**
     * One counted usage record. The constructor stamps it with the current local year, month, day
     * and hour, so events of the same kind within one clock hour compare equal.
     */
    protected static class EventLog {
        @JsonProperty
        protected final String appid;

        @JsonProperty
        protected final String referer;

        @JsonProperty
        protected final String mode;

        @JsonProperty
        protected final Integer year;

        @JsonProperty
        protected final Integer month;

        @JsonProperty
        protected final Integer day;

        @JsonProperty
        protected final Integer hour;

        @JsonProperty
        protected Integer count;

        public EventLog setCount(int count) {
            this.count = count;
            return this;
        }

        @Override
        public int hashCode() {
            // Every instance hashes to the same value, so when events are grouped in a map, only
            // equals decides which ones merge; count is not part of equals.
            return Objects.hashCode(this.getClass().getName());
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof final EventLog other)) {
                return false;
            }

            return Objects.equals(year, other.year)
                    && Objects.equals(month, other.month)
                    && Objects.equals(day, other.day)
                    && Objects.equals(hour, other.hour)
                    && Objects.equals(appid, other.appid)
                    && Objects.equals(mode, other.mode)
                    && Objects.equals(referer, other.referer);
        }

        protected EventLog(String appid, String referer, String mode) {
            this.appid = appid;
            this.referer = referer;
            this.mode = mode;
            LocalDateTime stamp = LocalDateTime.now();
            this.year = stamp.getYear();
            this.month = stamp.getMonthValue();
            this.day = stamp.getDayOfMonth();
            this.hour = stamp.getHour();
        }
    }


    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Replaced as a whole by sendEvents. The synchronized list lets many request threads append at
     * the same time.
     */
    private final AtomicReference<List<EventLog>> events = new AtomicReference<>(Collections.synchronizedList(new ArrayList<>()));

    private final URI collectorUri;
    private final RestTemplate restTemplate;
    private final ProxyMappingsCache cache;
    private final ObjectMapper objectMapper;

    /**
     * Runs 1,200,000 ms (twenty minutes) after start-up, then twenty minutes after each previous
     * run finishes.
     */
    @Scheduled(fixedDelay = 20 * 60 * 1000, initialDelay = 20 * 60 * 1000)
    protected void sendEvents() {
        // Taking the old list and installing a fresh one in one step gives this run its own batch,
        // while new events go to the new list.
        List<EventLog> log = events.getAndSet(Collections.synchronizedList(new ArrayList<>()));
        if (log.isEmpty()) {
            cache.getToken();
            logger.trace("Nothing to save");
            return;
        }

        // Sums a 1 per occurrence of each distinct event, then writes the sum into the key event's
        // count. For example, three APP events for the same appid and referer in one hour plus one
        // MARK event yield two records, counted 3 and 1. The copy is taken under the list's lock, so
        // an event that a request thread still appends to it cannot break the iteration.
        List<EventLog> save = List.copyOf(log).stream().collect(Collectors.toMap(w -> w, w -> {
            return 1;
        }, Integer::sum)).entrySet().stream().map(m -> m.getKey().setCount(m.getValue())).toList();

        logger.info("Save {} events records", save.size());

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("Authorization", "Bearer " + cache.getToken());

        // Any exception while serializing or posting is only logged. The batch was already
        // detached from events, so it is never resent.
        try {
            HttpEntity<byte[]> request = new HttpEntity<>(objectMapper.writeValueAsBytes(save), headers);
            ResponseEntity<Void> result = restTemplate.postForEntity(collectorUri, request, Void.class);
            // Only 202 Accepted counts as success; any other status returned here is logged as an
            // error.
            if (result.getStatusCode() != HttpStatus.ACCEPTED) {
                logger.error("Sending report failed: {}", result.getStatusCode());
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    protected StatisticsCollectorService(@Value("${application.collect.statistics.url}") URI uri, RestTemplate restTemplate, ProxyMappingsCache cache, ObjectMapper objectMapper) {
        this.collectorUri = uri;
        this.restTemplate = restTemplate;
        this.cache = cache;
        this.objectMapper = objectMapper;
    }

    public void logRefererEvent(String appid, String referer) {
        // Blank referers are not recorded at all.
        if (StringUtils.isNotBlank(referer)) {
            events.get().add(new EventLog(appid, referer, "XREF"));
        }
    }

    /**
     * The previous value is stored in the referer field under mode APP.
     */
    public void logApplicationEvent(String appid, String previous) {
        events.get().add(new EventLog(appid, previous, "APP"));
    }

    /**
     * The bookmark id is stored in the referer field under mode MARK.
     */
    public void logBookmarkEvent(String appid, String bookmarkid) {
        events.get().add(new EventLog(appid, bookmarkid, "MARK"));
    }
}
