// Stand-in for the loader's IPayloadHandler: handles one decoded payload on the receiving side's thread.
package net.neoforged.neoforge.network.handling;

public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
