package app.merge.render.timeline.model;

public class MergeConfig {

}
