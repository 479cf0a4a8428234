package com.lorsano.model;

import java.util.List;
import java.util.Map;

public class SerieInfo {
    /** The episodes of each season, keyed by season number. */
    public Map<Integer, List<Episode>> episodes;
}
