/*
 * Applies the enabled-server filter from AvailableStrategy, then prefers master servers. Backups
 * are returned only when no master remains in the filtered list.
 */
package com.selmelin.client.strategy;

import com.selmelin.client.Server;
import com.selmelin.client.exception.GatewayException;

import java.util.ArrayList;
import java.util.List;

/**
 * @description：主备均衡策略
 */
public class MasterBackupStrategy extends AvailableStrategy {
    public MasterBackupStrategy() {
        super();
    }

    @Override
    public List<Server> get(List<Server> clients) throws GatewayException {
        // The parent falls back to all servers. So a disabled master plus an enabled backup gives
        // [backup], but when both are disabled the master is returned.
        List<Server> superList = super.get(clients);

        List<Server> master = new ArrayList<>();
        List<Server> backup = new ArrayList<>();
        for(Server client:superList) {
            if(client.isMaster()) {
                master.add(client);
            } else {
                backup.add(client);
            }
        }
        if(master.size() > 0 ) {
            return master;
        }
        if(backup.size() > 0 ) {
            return backup;
        }
        throw new GatewayException("经策略器过滤,无可用的服务器");
    }

    public interface  MasterBackupServer {
        boolean isMaster() ;
    }
}
