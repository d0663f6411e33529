/*
 * Works out, once when the class loads, the host name and one IPv4 address that RequestData sends
 * with every request. detectHostIp gathers candidates from listLocalAddresses and one site-local
 * address from findSiteLocalAddress, then picks among them by prefix in the order the Chinese
 * comment lists. If getLocalHost fails, fixed fallback values are used; any other failure inside
 * detectHostIp leaves the IP as an empty string.
 */
package cn.nornerio.iast.agent.http;

import cn.nornerio.iast.agent.support.AgentUtils;
import cn.nornerio.iast.agent.support.VulLogger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class HostInfo {

    public static String hostName;

    public static String hostIp;
    
    static{
      try {
        // Only this getLocalHost call can reach the catch below, because detectHostIp catches its
        // own exceptions and returns an empty string instead.
        hostName = InetAddress.getLocalHost().getHostName();
        hostIp = detectHostIp();
      } catch (UnknownHostException e) {
        hostName = "unknown-host";
        hostIp = "127.0.0.1";
      }
      VulLogger.info("the initial HOST_NAME is: " + hostName + " IP is: " + hostIp);
    }

    private static String detectHostIp() {
      String determinedLocalHost = "";
      try {
        
        //获取多个本地地址时的优先级如下：
        //1.10段地址
        //2.172段地址
        //3.站点本地地址（不为空且不是回环地址时）
        //4.非10段、非172段、非192段、非127段的地址
        //5.192段地址
        //6.127段地址
        //7.站点本地地址
        String default10StartIP = null;
        String default192StartIP = null;
        String default172StartIP = null;
        String default127StartIP = null;
        String nonDefaultIP = null;
        
        String defaultSiteLocalAddress = "";
        //查找站点本地地址
        InetAddress siteLocalAddress = findSiteLocalAddress();
        defaultSiteLocalAddress = (siteLocalAddress == null ? "" : siteLocalAddress.getHostAddress());

        List<String> localAddrList = listLocalAddresses();
        // Each prefix variable keeps the last matching address in list order, so with two 10.
        // addresses the later one wins; addresses containing a colon (IPv6) or ending in ".0"
        // never become candidates.
        for (String addr : localAddrList)
        {
          if (!addr.contains(":")) {
            
            if (addr.endsWith(".0"))
              continue;

            if (addr.startsWith("10."))
            {
              default10StartIP = addr;
              continue;
            }

            // The prefix test is textual, so any 172.x address counts here, and the same holds for
            // 192. and 127. below.
            if (addr.startsWith("172."))
            {
              default172StartIP = addr;
              continue;
            }

            if (addr.startsWith("192."))
            {
              default192StartIP = addr;
              continue;
            }

            if (addr.startsWith("127."))
            {
              default127StartIP = addr;
              continue;
            }
            nonDefaultIP = addr;
          }
        }
        
        if (default10StartIP != null) //10网段
       {
         determinedLocalHost = default10StartIP;
       }
       else
       {
         if (default172StartIP != null) //172网段
         {
           determinedLocalHost = default172StartIP;
         }
         else
         {
           // A site-local address wins over every remaining candidate unless it is blank or starts
           // with 127.; only then are the non-default, 192., 127. and finally the site-local value
           // itself tried in turn.
           if (AgentUtils.isBlank(defaultSiteLocalAddress) || defaultSiteLocalAddress.startsWith("127.")) 
           {
             if (nonDefaultIP != null)
             {
               determinedLocalHost = nonDefaultIP; //非默认ip地址
             }
             else
             {
               if (default192StartIP != null)       //192网段
               {
                 determinedLocalHost = default192StartIP; 
               }
               else
               {
                 if (default127StartIP != null)     //127网段
                 {
                   determinedLocalHost = default127StartIP; 
                 }
                 else
                 {
                   determinedLocalHost = defaultSiteLocalAddress;  //站点地址
                 }
               }
             }
           }
           else   //站点地址
           {
             determinedLocalHost = defaultSiteLocalAddress;
           }
         }
       }
      } catch (Exception e) {
         VulLogger.info(e.getMessage());
      }
      return determinedLocalHost;
    }
    
    /**
     * Interfaces whose names start with "docker" or contain "vmware", in any case, are skipped, as
     * are loopback addresses. The getLocalHost address is appended last without the loopback
     * check, so a host that resolves its own name to a 127. address still yields one 127.
     * candidate. If anything throws, the addresses collected so far are returned.
     */
    private static List<String> listLocalAddresses()
    {
      List<String> localAddrList = new ArrayList<String>();
      try {
        for (Enumeration<NetworkInterface> enu = NetworkInterface.getNetworkInterfaces(); enu.hasMoreElements();) {
          NetworkInterface netIface = enu.nextElement();
          String ifaceName = netIface.getName();
          if (ifaceName.toLowerCase().startsWith("docker")) {
            continue;
          }

          if (ifaceName.toLowerCase().contains("vmware")) {
            continue;
          }

          for (Enumeration<InetAddress> i = netIface.getInetAddresses(); i.hasMoreElements();) {
            InetAddress addr = i.nextElement();
            if (!addr.isLoopbackAddress())
            {
              localAddrList.add(addr.getHostAddress());
            }
          }
        }
        localAddrList.add(InetAddress.getLocalHost().getHostAddress());
      } catch (Exception localException) {
        VulLogger.info(localException.getMessage());
      }
      return localAddrList;
    }
    
    /**
     * Stops at the first address that is site-local, not loopback, has no colon and does not end
     * in ".0". If none qualifies it returns the last address seen on any interface, whatever its
     * kind, or null when no interface has an address. Unlike listLocalAddresses, docker and vmware
     * interfaces are searched here too.
     */
    private static InetAddress findSiteLocalAddress()
    {
      Enumeration<NetworkInterface> en = null;
      try
      {
        en = NetworkInterface.getNetworkInterfaces();
      }
      catch (SocketException e)
      {
        VulLogger.info(e.getMessage());
      }

      boolean found = false;                 //是否找到了siteLocalAddress
      InetAddress address = null;
      InetAddress lastAddress = null;

      while ((en.hasMoreElements()) && (!found))
      {
        NetworkInterface networkInterface = en.nextElement();
        Enumeration<InetAddress> nEnum = networkInterface.getInetAddresses();

        while (nEnum.hasMoreElements())
        {
          InetAddress inetAddress = nEnum.nextElement();
          lastAddress = inetAddress;
          
          boolean siteLocal = inetAddress.isSiteLocalAddress();   //是否是站点地址
          boolean loopback = inetAddress.isLoopbackAddress();    //是否是回环地址
          boolean plainIPv4 = !inetAddress.getHostAddress().endsWith(".0") && !inetAddress.getHostAddress().contains(":");
          
          if (siteLocal && !loopback && plainIPv4)
          {
            found = true;
            address = lastAddress;
            break;
          }
        }
      }

      if (address == null) address = lastAddress;

      return address;
    }
}
