/*
 * A plain holder for a movie's director, release date, genre and description.
 */
package com.lorsano.model;

public class MovieInfo {
    public String director;
    public String releasedate;
    public String genre;
    public String description;
}
