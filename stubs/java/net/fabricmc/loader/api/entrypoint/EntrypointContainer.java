// Stand-in for Fabric Loader's entrypoint container.
package net.fabricmc.loader.api.entrypoint;

public interface EntrypointContainer<T> {
  T getEntrypoint();
}
