/*
 * An empty interface that declares no methods, so implementing it adds none.
 */
package app.codec.effect;

public interface EffectConfig {
}
