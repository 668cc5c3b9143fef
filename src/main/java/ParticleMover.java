/**
 * Advances each alive particle one step: age grows by timeStep, position by velocity times
 * timeStep.
 */
class ParticleMover extends ParticleOperation {

  public void apply(ParticleSystem ps) {
    final Particle[] particles = ps.particles;
    final float timeStep = ps.timeStep;
    Particle particle;

    for (int i = 0; i < ps.aliveCount; ++i) {
      particle = particles[i];
      particle.age += timeStep;
      // Example: velX 2, timeStep 0.5 moves posX by 1.
      particle.posX += particle.velX * timeStep;
      particle.posY += particle.velY * timeStep;
      particle.posZ += particle.velZ * timeStep;
    }
  }
}
