/**
 * One simulation step, run on the whole system by ParticleSystem.update.
 */
abstract class ParticleOperation {
  abstract void apply(ParticleSystem ps);
}
